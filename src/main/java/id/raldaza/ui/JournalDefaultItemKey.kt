/*
 * Key function that ignores its item and always returns null.
 */
package id.raldaza.ui

object JournalDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
