package unnamed

interface AsyncBooleanProvider : Density2 {
    suspend fun isConfirmed(): Boolean
}
