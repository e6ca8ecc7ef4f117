package id.raldaza.ui

import id.raldaza.api.ManagedField

/** Maps a list index to the key of the field at that index. */
internal class FieldItemKey(private val key: (ManagedField) -> Any, private val items: List<ManagedField>) : Function1<Int, Any> {
    /**
     * index must lie within items. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
