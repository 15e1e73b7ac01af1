package unnamed

/** The kinds of things the memory cleaner finds, in the order its sections are shown. */
enum class SectionKind(val title: String, val description: String) {
    JUNK("Junk files", "Empty files, unfinished downloads and thumbnail caches"),
    DUPLICATES("Duplicates", "Identical copies; the oldest one is kept"),
    SIMILAR_PHOTOS("Similar photos", "Shots taken moments apart; the best one is kept"),
    BLURRY_PHOTOS("Blurry photos", "Photos that are out of focus"),
    SCREENSHOTS("Old screenshots", "Screenshots older than 30 days"),
    LARGE("Large files", "Files of 10 MB or more"),
    OLD("Old files", "Files untouched for six months"),
    DOWNLOADS("Downloads", "Everything in the download folders"),
    INSTALLED_APKS("Installed APKs", "Installer files of apps already installed"),
}
