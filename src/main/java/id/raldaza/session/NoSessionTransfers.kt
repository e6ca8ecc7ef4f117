/*
 * Pause and resume return immediately, and pendingCount reports zero for every owner.
 */
package id.raldaza.session

/** No-op [SessionTransfers]. */
object NoSessionTransfers : SessionTransfers {
    override suspend fun pause(ownerId: Long) = Unit
    override suspend fun resume(ownerId: Long) = Unit
    override fun pendingCount(ownerId: Long): Int = 0
}
