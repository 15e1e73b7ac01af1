package com.elmedor.fylofilemanager.data.vault

import unnamed.VaultItem

/** Most recently added items first. */
class ItemDateComparator : Comparator<VaultItem> {
    /**
     * Arguments are swapped so later addedAt values sort first.
     */
    override fun compare(a: VaultItem, b: VaultItem) = compareValues(b.addedAt, a.addedAt)
}
