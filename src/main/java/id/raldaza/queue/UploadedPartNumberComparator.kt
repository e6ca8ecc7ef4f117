/*
 * Orders UploadedPart values by ascending number via compareValuesBy.
 */
package id.raldaza.queue

class UploadedPartNumberComparator : Comparator<UploadedPart> {
    override fun compare(
        a: UploadedPart,
        b: UploadedPart,
    ): Int = compareValuesBy(a, b) { it.number }
}
