/*
 * Keeps each owner's files under root as "<ownerId>/<uuid>/<name>" and imports them only from that
 * owner's "captures/<ownerId>" folder. resolve confines every path to the owner's directory.
 * savePhoto picks a free photo name and hands off to importFile, which copies through a temp file
 * and moves it into place atomically. read and delete also go through resolve, and the IO-bound
 * methods run on Dispatchers.IO.
 */
package id.raldaza.platform

import id.raldaza.capture.PrivateFile
import id.raldaza.capture.PrivateMediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JavaPrivateMediaStore(private val root: File) : PrivateMediaStore {
    private fun resolve(ownerId: Long, path: String): File {
        require(ownerId > 0 && path.startsWith("$ownerId/"))
        val owner = File(root, ownerId.toString()).canonicalFile
        val target = File(root, path).canonicalFile
        require(target.path.startsWith(owner.path + File.separator))
        return target
    }

    override suspend fun savePhoto(
        ownerId: Long,
        uuid: String,
        source: String,
    ): String {
        val fileName =
            when {
                // The first free name wins: if photo.jpg and photo-2.jpg exist, the result is
                // photo-3.jpg.
                !resolve(ownerId, "$ownerId/$uuid/photo.jpg").exists() -> "photo.jpg"
                !resolve(ownerId, "$ownerId/$uuid/photo-2.jpg").exists() -> "photo-2.jpg"
                !resolve(ownerId, "$ownerId/$uuid/photo-3.jpg").exists() -> "photo-3.jpg"
                else -> generateSequence(4) { it + 1 }
                    .first { !resolve(ownerId, "$ownerId/$uuid/photo-$it.jpg").exists() }
                    .let { "photo-$it.jpg" }
            }
        return importFile(ownerId, uuid, fileName, source).path
    }

    override suspend fun importFile(
        ownerId: Long,
        uuid: String,
        name: String,
        source: String,
    ): PrivateFile = withContext(Dispatchers.IO) {
        require(
            uuid.matches(
                Regex(
                    "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"
                )
            )
        )
        // Only these name patterns are accepted, so a name can never add another path segment.
        require(
            name.matches(
                Regex("photo\\.jpg|photo-[0-9]+\\.jpg|video-[a-f0-9-]{36}\\.mp4|thumb-[a-f0-9-]{36}-[1-5]\\.jpg")
            )
        )
        val sourceFile = File(source).canonicalFile
        val captures = File(root, "captures/$ownerId").canonicalFile
        // The source must be a non-empty regular file inside the owner's captures folder.
        require(
            sourceFile.path.startsWith(captures.path + File.separator) &&
                sourceFile.isFile &&
                sourceFile.length() > 0L
        )
        val relativePath = "$ownerId/$uuid/$name"
        val target = resolve(ownerId, relativePath)
        // An existing file is never overwritten; this throws IllegalStateException instead.
        check(!target.exists())
        val parent = target.parentFile!!
        check(parent.isDirectory || parent.mkdirs())
        // The temp file sits in the target's own directory, which keeps the atomic move on one
        // filesystem.
        val temp = Files.createTempFile(parent.toPath(), ".photo-", ".pending").toFile()
        try {
            FileInputStream(sourceFile).use { input ->
                FileOutputStream(temp).use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            val length = temp.length()
            check(length == sourceFile.length())
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            PrivateFile(relativePath, length)
        } finally {
            // After a successful move there is no temp file left to delete; after a failure this
            // removes the partial copy.
            temp.delete()
        }
    }

    override suspend fun read(
        ownerId: Long,
        path: String,
        offset: Long,
        length: Int,
    ): ByteArray =
        withContext(Dispatchers.IO) {
            require(offset >= 0 && length in 1..(10 * 1024 * 1024))
            RandomAccessFile(resolve(ownerId, path), "r").use { file ->
                require(offset <= file.length())
                // The result is clipped at end of file: with a 100-byte file, offset 90 and length
                // 50 return 10 bytes, and offset 100 returns an empty array.
                ByteArray(minOf(length.toLong(), file.length() - offset).toInt()).also {
                    file.seek(offset)
                    file.readFully(it)
                }
            }
        }

    override suspend fun delete(ownerId: Long, path: String): Unit =
        withContext(Dispatchers.IO) {
            val file = resolve(ownerId, path)
            // A file that is already missing counts as deleted; a failed delete throws.
            check(!file.exists() || file.delete())
        }
}
