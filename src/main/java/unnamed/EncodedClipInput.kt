package unnamed

/** Token ids and attention mask of one CLIP text input, both the same length. */
class EncodedClipInput(private val ids: LongArray, private val mask: LongArray) {
    fun inputIds(): LongArray = ids

    fun attentionMask(): LongArray = mask
}
