/*
 * Adapts a per-ManagedField content-type function into an index lookup; an out-of-range index
 * throws.
 */
package id.raldaza.ui

import id.raldaza.api.ManagedField

private class FieldHomeManagedFieldContentType(
    private val contentType: Function1<ManagedField, Any?>,
    private val items: List<ManagedField>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int) = contentType(items[i])
}
