/*
 * Adapts a per-Field key function into a key lookup by list index.
 */
package id.raldaza.ui

import id.raldaza.api.Field

private class FieldHomeLocalFieldKey(
    private val key: Function1<Field, Any>,
    private val items: List<Field>,
) : Function1<Int, Any> {
    override operator fun invoke(i: Int) = key(items[i])
}
