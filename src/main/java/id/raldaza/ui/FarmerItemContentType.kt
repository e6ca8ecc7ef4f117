package id.raldaza.ui

import id.raldaza.api.Farmer

/** Maps a list index to the content type of the farmer at that index. */
internal class FarmerItemContentType(private val contentType: (Farmer) -> Any?, private val items: List<Farmer>) : Function1<Int, Any?> {
    /**
     * Items with equal content types can reuse each other's composed layouts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
