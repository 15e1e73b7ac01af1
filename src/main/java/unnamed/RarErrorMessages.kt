/*
 * Turns a numeric RAR extraction code into a message for the user. Each code appears in only one
 * branch, so the order of branches does not matter. hasPassword changes the wording for codes 24
 * and 12 only. Codes 17 and 19 share one message. Any code not listed gets a generic message that
 * includes the number.
 */
package unnamed

object RarErrorMessages {

    fun rarErrorMessage(code: Int, hasPassword: Boolean): String = when (code) {
        13 -> "This isn't a valid RAR archive, or its headers are damaged."
        14 -> "This RAR archive uses a format this decoder doesn't recognise."
        15 -> "A part of this archive couldn't be opened. If it's a multi-volume set, keep every part in the same folder and open the first one."
        18 -> "Reading the archive failed part-way through, so the file is damaged."
        17, 19 -> "Writing to storage failed part-way through. Check there's enough free space."
        16 -> "A file couldn't be created in the destination folder."
        20 -> "An entry in this archive has an unusably long name."
        21 -> "This RAR archive couldn't be unpacked."
        22 -> "This RAR archive is password protected."
        // When hasPassword is false, code 24 gives the same text as code 22.
        24 -> if (hasPassword) "That password didn't work for this RAR archive." else "This RAR archive is password protected."
        // When hasPassword is true, the message allows for either a wrong password or a damaged
        // archive.
        12 -> if (hasPassword) "The data failed its checksum. Either the password is wrong or the archive is damaged." else "This RAR archive failed its checksum, so it's damaged or wasn't downloaded completely."
        25 -> "This archive was packed with a dictionary too large for this device to unpack."
        23 -> "This archive references a file stored in an earlier volume that isn't present."
        11 -> "There wasn't enough memory to unpack this archive."
        -1 -> "Extraction stopped before it finished."
        -2 -> "This RAR archive couldn't be opened."
        else -> "This RAR archive couldn't be unpacked (code $code)."
    }
}
