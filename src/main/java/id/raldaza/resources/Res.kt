/*
 * Root object for the resource accessors. Its nested empty objects serve only as receivers for
 * extension properties, and its two functions resolve paths against one fixed prefix.
 */
package id.raldaza.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(org.jetbrains.compose.resources.ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
    /**
     * The path is relative. For example, "drawable/crop_rice.png" reads
     * "composeResources/id.raldaza.resources/drawable/crop_rice.png".
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/id.raldaza.resources/" + path)

    /**
     * Uses the same prefix as readBytes, so both take the same relative path.
     */
    fun getUri(path: String): String = getResourceUri("composeResources/id.raldaza.resources/" + path)

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
