/*
 * Resolves a list index to its Planting, then to that planting's key.
 */
package id.raldaza.ui

import id.raldaza.api.Planting

private class FieldHomePlantingKey(
    private val key: Function1<Planting, Any>,
    private val items: List<Planting>,
) : Function1<Int, Any> {
    override operator fun invoke(i: Int) = key(items[i])
}
