package unnamed

/**
 * Names the installed app a folder belongs to (for example a folder named after a package), so
 * the folder icon carries that app's icon as a badge. Provided through LocalBadgeProvider; with
 * none provided, folders get no badge.
 */
fun interface BadgeProvider {
    /** The package name whose icon badges the folder [folderName], or null for no badge. */
    fun packageNameFor(folderName: String): String?
}
