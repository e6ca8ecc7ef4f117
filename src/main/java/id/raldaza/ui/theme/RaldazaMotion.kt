/*
 * Holds shared motion timing constants, here a skeleton value of 1_200 ms, which is 1.2 seconds.
 */
package id.raldaza.ui.theme

object RaldazaMotion {
    const val skeletonMillis = 1_200
}
