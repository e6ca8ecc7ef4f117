package id.raldaza.ui

import id.raldaza.api.ManagedField

/** Maps a list index to the content type of the field at that index. */
internal class FieldItemContentType(private val contentType: (ManagedField) -> Any?, private val items: List<ManagedField>) : Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's composed layouts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
