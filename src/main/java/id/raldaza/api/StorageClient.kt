/*
 * Wraps a Ktor HTTP client for two storage transfers: uploading bytes with PUT and downloading a
 * JPEG photo with GET. Both methods check the URL scheme and reject embedded credentials before
 * any request. Network errors and non-2xx responses become ApiFailure with user-facing messages,
 * while cancellation passes through unchanged. One client, with redirects off and fixed timeouts,
 * serves both calls until close releases it and its engine.
 */
package id.raldaza.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import java.util.concurrent.CancellationException

class StorageClient(
    engine: HttpClientEngine,
    private val allowInsecure: Boolean = false,
) {
    private val client = HttpClient(engine) {
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
    }

    suspend fun put(url: String, bytes: ByteArray, mime: String): String? {
        val parsed = Url(url)
        // HTTPS always passes; plain HTTP passes only when allowInsecure is true.
        require(parsed.protocol == URLProtocol.HTTPS || (allowInsecure && parsed.protocol == URLProtocol.HTTP))
        require(parsed.user.isNullOrEmpty() && parsed.password.isNullOrEmpty())
        val response = try {
            client.put(parsed) {
                contentType(ContentType.parse(mime))
                setBody(bytes)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw ApiFailure(null, "Pengiriman terputus. File tetap tersimpan, coba lagi.")
        }
        // Success yields the ETag header, or null when the server sends none.
        if (response.status.value in 200..299) return response.headers[HttpHeaders.ETag]
        // Only the first 4,096 bytes of the error body are read, enough to search for the storage
        // error code.
        val body = response.bodyAsChannel().readRemaining(4_096).readByteArray().decodeToString()
        // storageCode is "NoSuchUpload" only when the body holds that Code element, otherwise
        // "StorageError".
        throw ApiFailure(
            status = response.status.value,
            message = "File belum terkirim. Coba lagi.",
            storageCode = if (body.contains("<Code>NoSuchUpload</Code>")) "NoSuchUpload" else "StorageError",
        )
    }

    suspend fun getPhoto(url: String): ByteArray {
        val parsed = Url(url)
        require(parsed.protocol == URLProtocol.HTTPS || (allowInsecure && parsed.protocol == URLProtocol.HTTP))
        require(parsed.host.isNotBlank() && parsed.user.isNullOrEmpty() && parsed.password.isNullOrEmpty())
        try {
            // The body is read inside execute, while the response is still open.
            return client.prepareGet { this.url.takeFrom(parsed) }.execute { response ->
                if (response.status.value !in 200..299) {
                    throw ApiFailure(response.status.value, "Foto belum dapat ditampilkan. Muat ulang tanaman.")
                }
                if (response.contentType()?.withoutParameters() != ContentType.Image.JPEG) {
                    throw ApiFailure(null, "Foto belum dapat ditampilkan. Muat ulang tanaman.")
                }
                // Read one byte past the limit so an oversized photo can be detected.
                val bytes = response.bodyAsChannel().readRemaining(MAX_PHOTO_BYTES + 1L).readByteArray()
                // A 10,485,761-byte body fills the over-limit read and is rejected, as is an empty
                // body.
                if (bytes.isEmpty() || bytes.size > MAX_PHOTO_BYTES) {
                    throw ApiFailure(null, "Foto belum dapat ditampilkan. Muat ulang tanaman.")
                }
                bytes
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ApiFailure) {
            throw cause
        } catch (_: Exception) {
            throw ApiFailure(null, "Foto belum dapat ditampilkan. Muat ulang tanaman.")
        }
    }

    fun close() {
        client.close()
        // A client built from a supplied engine does not close that engine itself.
        client.engine.close()
    }

    private companion object {
        /**
         * 10 × 1024 × 1024 bytes.
         */
        const val MAX_PHOTO_BYTES = 10_485_760
    }
}
