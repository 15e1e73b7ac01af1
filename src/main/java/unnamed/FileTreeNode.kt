package unnamed

// Узел дерева файлов: набор путей, дочерний узел и файл по пути.
internal interface FileTreeNode {
	val paths: Set<String>

	fun child(path: String): FileTreeNode
	/**
	 * Nullable, unlike child, so callers must handle an absent file.
	 */
	fun file(path: String): TreeFile?
}
