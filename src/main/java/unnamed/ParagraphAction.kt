package unnamed

/**
 * What the DOCX editor can do to the paragraph holding the cursor (or to the selected text, for the
 * three toggles). [command] is the name the edit script's window.fyParagraphAction takes; the style
 * and list commands are the "st" and "ls" values [DocxEditor.parseEdits] accepts.
 */
enum class ParagraphAction(val command: String) {
    NORMAL("normal"),
    TITLE("title"),
    HEADING_1("h1"),
    HEADING_2("h2"),
    HEADING_3("h3"),
    BULLET_LIST("bullet"),
    NUMBERED_LIST("number"),
    NO_LIST("none"),
    BOLD("b"),
    ITALIC("i"),
    UNDERLINE("u"),
    DELETE("del"),
}
