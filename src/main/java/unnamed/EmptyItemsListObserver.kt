package unnamed

/** Обработчик списка элементов, ничего не делающий. */
val emptyItemsListObserver: (List<BufferWriter>) -> Unit = {}
