package unnamed

/** The files-versus-folders cut of the search filter. */
enum class KindFilter { ALL, FILES, FOLDERS }
