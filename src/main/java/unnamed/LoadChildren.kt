package unnamed

// Lists a folder inside a vault item; an unavailable listing yields an empty list.
internal suspend fun loadChildren(
    repo: com.elmedor.fylofilemanager.data.vault.VaultRepository,
    item: VaultItem,
    path: String,
): List<FileItem> {
    // A null listing becomes an empty list, not an error.
    val entries = repo.listFolder(item, path) ?: return emptyList()
    return entries.map { listedFileToItem(it) }
}
