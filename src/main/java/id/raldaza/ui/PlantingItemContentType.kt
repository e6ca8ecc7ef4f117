/*
 * Looks up the planting at an index and returns the value `contentType` gives for it.
 */
package id.raldaza.ui

import id.raldaza.api.Planting

class PlantingItemContentType(
    private val contentType: (Planting) -> Any?,
    private val items: List<Planting>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
