package id.raldaza.ui

import id.raldaza.api.Farmer

/** Maps a list index to the key of the farmer at that index. */
internal class FarmerItemKey(private val key: (Farmer) -> Any, private val items: List<Farmer>) : Function1<Int, Any> {
    /**
     * index must lie within items. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
