/*
 * Content-type function yielding null whatever item is passed to it.
 */
package id.raldaza.ui

private object FieldHomeNullContentType9 : Function1<Any, Void?> {
    override fun invoke(p: Any) = null
}
