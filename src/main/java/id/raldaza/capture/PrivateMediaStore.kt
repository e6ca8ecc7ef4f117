package id.raldaza.capture

/**
 * Private app media repository, scoped per owner.
 */
interface PrivateMediaStore {
    /** Copies one selected/camera image into owner-scoped private storage. */
    suspend fun savePhoto(ownerId: Long, uuid: String, source: String): String
    /**
     * The result is nullable, so callers must handle an import that yields no file.
     */
    suspend fun importFile(
        ownerId: Long,
        uuid: String,
        name: String,
        source: String,
    ): PrivateFile?
    suspend fun read(ownerId: Long, path: String, offset: Long, length: Int): ByteArray
    /**
     * Deletion takes the owner together with the path, like every other operation here.
     */
    suspend fun delete(ownerId: Long, path: String)
}
