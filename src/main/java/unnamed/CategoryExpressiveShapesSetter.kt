package unnamed

/**
 * The name, signature and arity must match setCategoryExpressiveShapes.
 */
class CategoryExpressiveShapesSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setCategoryExpressiveShapes", "setCategoryExpressiveShapes(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setCategoryExpressiveShapes(p1)
    }
}
