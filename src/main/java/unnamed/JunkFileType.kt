package unnamed

/** The kinds of junk the junk finder looks for, in the order the screen groups them. */
enum class JunkFileType { EMPTY_FOLDER, EMPTY_FILE, INSTALLED_APK, TEMP_FILE }
