/*
 * Key function that ignores its item and always returns null.
 */
package id.raldaza.ui

object PlantingDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
