/*
 * Adapts a per-ManagedField key function into a key lookup by list index.
 */
package id.raldaza.ui

import id.raldaza.api.ManagedField

private class FieldHomeManagedFieldKey(
    private val key: Function1<ManagedField, Any>,
    private val items: List<ManagedField>,
) : Function1<Int, Any> {
    override operator fun invoke(i: Int) = key(items[i])
}
