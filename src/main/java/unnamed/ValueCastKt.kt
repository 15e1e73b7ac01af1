package unnamed

/**
 * 安全地将值转换为指定类型T
 * @param value 要转换的值
 * @return 转换后的T类型值
 * @throws ClassCastException 如果转换失败
 */
fun <T : Any> CastableType<T>.checkedCast(value: Any?): T {
    // Only values that pass isInstance are returned, so the unchecked cast relies on that check.
    return if (isInstance(value)) {
        @Suppress("UNCHECKED_CAST")
        value as T
    } else {
        throw ClassCastException("Value cannot be cast to ${typeName}")
    }
}
