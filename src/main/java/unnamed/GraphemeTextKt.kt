/*
 * Finds caret stops in text, preferring emoji2 spans so an emoji sequence moves as one unit when
 * EmojiCompat is configured and loaded. If no emoji covers the offset, the boundary helpers fall
 * back to the platform BreakIterator, while previousGraphemeOffset steps back one code point.
 * Every emoji lookup goes through getEmojiCompat.
 */
package unnamed

import androidx.emoji2.text.EmojiCompat
import java.text.BreakIterator
import kotlin.math.max

fun previousCodePointOffset(
    text: CharSequence,
    index: Int,
    ifNotFound: Int,
): Int {
    if (index <= 0) {
        return ifNotFound
    }
    // Steps back one code point, so in "a😀b" index 3 gives 1, skipping both halves of the
    // surrogate pair.
    return Character.offsetByCodePoints(text, index, -1)
}

public fun previousGraphemeOffset(
    text: String,
    index: Int,
    ifNotFound: Int,
): Int {
    if (index <= 0) {
        return ifNotFound
    }
    val emoji =
        getEmojiCompat()
            ?: return previousCodePointOffset(text, index, ifNotFound)
    // index - 1 is the char just before the caret, and a negative result means that char is not
    // inside an emoji.
    val boundary = emoji.getEmojiStart(text, index - 1)
    if (boundary < 0) {
        return previousCodePointOffset(text, index, ifNotFound)
    }
    return boundary
}

public fun nextGraphemeBoundary(
    text: String,
    index: Int,
): Int {
    val emojiOffset =
        getEmojiCompat()
            ?.getEmojiEnd(text, index)
            ?.takeIf { it != -1 }
    if (emojiOffset != null) {
        return emojiOffset
    }

    // No emoji at this offset: use the platform's character boundaries.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    // following returns BreakIterator.DONE when index is already at the text's last boundary.
    return iterator.following(index)
}

public fun previousGraphemeBoundary(
    text: String,
    index: Int,
): Int {
    val emojiOffset =
        getEmojiCompat()
            ?.getEmojiStart(text, max(0, index - 1))
            ?.takeIf { it != -1 }
    if (emojiOffset != null) {
        return emojiOffset
    }

    // No emoji at this offset: use the platform's character boundaries.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    return iterator.preceding(index)
}

/** Returns the emoji2 instance only when it is configured and fully loaded. */
public fun getEmojiCompat(): EmojiCompat? {
    if (!EmojiCompat.isConfigured()) {
        return null
    }

    val emoji = EmojiCompat.get()
    return if (emoji.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
        emoji
    } else {
        null
    }
}
