package unnamed

/** The image editor's colour filter presets (getFilterMatrix in ImageEditorKt). */
enum class FilterPreset { NONE, VIVID, WARM, COOL, PUNCH, FADE, VINTAGE, SEPIA, MONO, NOIR, DRAMA }
