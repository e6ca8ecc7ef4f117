/*
 * Maps a list index to the key computed for the entry at that index.
 */
package id.raldaza.ui

private class CustomerChoiceKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
