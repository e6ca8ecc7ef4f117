package id.raldaza.session

/** Transfer hooks the session coordinates around account switches. */
interface SessionTransfers {

    /** Pauses transfers for [ownerId]. */
    suspend fun pause(ownerId: Long)

    /** Resumes transfers for [ownerId]. */
    suspend fun resume(ownerId: Long)

    /** Number of pending transfers for [ownerId]. */
    fun pendingCount(ownerId: Long): Int
}
