/*
 * Content-type function that returns null for every index. Reading `items[index]` still makes an
 * out-of-range index throw.
 */
package id.raldaza.ui

class JournalIndexedDefaultContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
