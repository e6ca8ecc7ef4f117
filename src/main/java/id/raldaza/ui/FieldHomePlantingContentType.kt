/*
 * Turns a per-Planting content-type function into a lookup by position in items.
 */
package id.raldaza.ui

import id.raldaza.api.Planting

private class FieldHomePlantingContentType(
    private val contentType: Function1<Planting, Any?>,
    private val items: List<Planting>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int) = contentType(items[i])
}
