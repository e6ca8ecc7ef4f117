/*
 * Resolves a lazy-list key by applying `key` to the planting at the given index.
 */
package id.raldaza.ui

import id.raldaza.api.Planting

class PlantingItemKey(
    private val key: (Planting) -> Any,
    private val items: List<Planting>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
