/*
 * Adapts a per-Field content-type function into a lookup by list index.
 */
package id.raldaza.ui

import id.raldaza.api.Field

private class FieldHomeLocalFieldContentType(
    private val contentType: Function1<Field, Any?>,
    private val items: List<Field>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int) = contentType(items[i])
}
