package unnamed

enum class ConditionKind {
    EXTENSION,
    CATEGORY,
    NAME_CONTAINS,
    NAME_REGEX,
    LARGER_THAN_MB,
    SMALLER_THAN_MB,
    OLDER_THAN_DAYS,
    NEWER_THAN_DAYS,
    HAS_TAG,
    NAME_NOT_CONTAINS,
}
