package unnamed

/**
 * Bound one-argument reference to setPerformanceProfile; invoke casts its untyped argument to
 * LabsPerformanceProfile.
 */
class PerformanceProfileSetter(
    receiver: Any
) : FunctionReferenceAdapter(1, receiver, LabsViewModel::class.java, "setPerformanceProfile", "setPerformanceProfile(Lcom/example/filemanager/data/labs/LabsPerformanceProfile;)V", 0),
    Function1<Any?, Unit> {
    fun setPerformanceProfile2(profile: LabsPerformanceProfile) {
        (receiver as LabsViewModel).setPerformanceProfile(profile)
    }

    override fun invoke(value: Any?) {
        setPerformanceProfile2(value as LabsPerformanceProfile)
    }
}
