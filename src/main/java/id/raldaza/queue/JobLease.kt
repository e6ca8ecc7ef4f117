/*
 * Immutable value record holding an owner id, uuid, generation and id.
 */
package id.raldaza.queue

data class JobLease(
    val ownerId: Long,
    val uuid: String,
    val generation: Long,
    val id: String,
)
