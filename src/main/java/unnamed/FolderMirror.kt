package unnamed

import java.io.File

/** File-tree scanning shared by [FolderMirrorPlan]. */
object FolderMirror {

    /**
     * Every regular file under [root], keyed by its path relative to [root] ("a/b.txt").
     * [onProgress] receives the running count of files found. Empty when [root] is missing.
     */
    fun scanTree(root: File, onProgress: (Int) -> Unit): Map<String, File> {
        val files = LinkedHashMap<String, File>()
        if (!root.isDirectory) return files
        for (file in root.walkTopDown()) {
            if (!file.isFile) continue
            files[file.relativeTo(root).path] = file
            onProgress(files.size)
        }
        return files
    }
}
