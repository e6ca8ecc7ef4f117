/*
 * Orders PartUrl values by ascending part_number using compareValuesBy.
 */
package id.raldaza.queue

import id.raldaza.api.PartUrl

class PartUrlNumberComparator : Comparator<PartUrl> {
    override fun compare(
        a: PartUrl,
        b: PartUrl,
    ): Int = compareValuesBy(a, b) { it.part_number }
}
