/*
 * Key function that ignores its item and always returns null.
 */
package id.raldaza.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
