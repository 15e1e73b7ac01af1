package com.elmedor.fylofilemanager

/**
 * String resource ids read by name; each hands on the matching R.string id
 * (res/values/strings.xml, prefix si_).
 */
object StringIds {
    val transfer_timeout_text: Int get() = R.string.si_transfer_timeout_text
    val transfer_timeout_title: Int get() = R.string.si_transfer_timeout_title
}
