package unnamed

/** Why a rule planned nothing; [OK] when the plan could be made. */
enum class PlanStatus {
    OK,
    SOURCE_MISSING,
    DESTINATION_MISSING,
    DESTINATION_INSIDE_PROTECTED,
    NO_ACTION_TARGET,
    TAG_MISSING,
}
