package unnamed

/**
 * One-argument callback for setLocalAiSearchByDefault; invoke casts its untyped argument to
 * Boolean.
 */
class LocalAiSearchDefaultSetter(
    receiver: Any
) : FunctionReferenceAdapter(1, receiver, LabsViewModel::class.java, "setLocalAiSearchByDefault", "setLocalAiSearchByDefault(Z)V", 0),
    Function1<Any?, Unit> {
    fun setLocalAiSearchByDefault2(enabled: Boolean) {
        (receiver as LabsViewModel).setLocalAiSearchByDefault(enabled)
    }

    override fun invoke(value: Any?) {
        setLocalAiSearchByDefault2(((value as Boolean)))
    }
}
