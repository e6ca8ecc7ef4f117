/*
 * Maps a list index to a key built from both that index and its item.
 */
package id.raldaza.ui

class JournalIndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
