/*
 * Maps a list index to the content type of the entry at that index.
 */
package id.raldaza.ui

private class CustomerChoiceContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
