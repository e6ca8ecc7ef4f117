/*
 * Wraps a versioned JSON REST API over a Ktor client. Each public call builds a path relative to
 * the validated base URL, sends it through send, or through its own multipart request for field
 * photos, then passes the response to checked and decode. HTTP statuses become ApiFailure values
 * with user-facing messages. The only shared mutable state is versionState. refreshAppVersion
 * fills it, and so does any 426 response. Once it marks an update as required, every call except
 * app-version and auth/logout fails locally without touching the network.
 */
package id.raldaza.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Paths are appended to baseUrl by plain string concatenation. If versionCode is null, no version
 * headers are sent and both update flags stay false.
 */
class RaldazaApi(
    private val baseUrl: String,
    engine: HttpClientEngine,
    allowInsecure: Boolean = false,
    val versionCode:Int?=null
) {
    init{
        // Menolak URL berkredensial, tanpa host, dengan query atau fragmen, atau yang tidak berakhir di /api/v1/.
        val api=Url(baseUrl)
        // Plain HTTP passes only when allowInsecure is true. Any other scheme fails even then.
        require(api.protocol==URLProtocol.HTTPS || (allowInsecure && api.protocol==URLProtocol.HTTP)){"API URL harus HTTPS."}
        require(api.host.isNotBlank() && api.user.isNullOrEmpty() && api.password.isNullOrEmpty() && api.parameters.isEmpty() && api.fragment.isEmpty() && api.encodedPath.endsWith("/api/v1/")){"API URL tidak valid."}
    }
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decode.
     */
    private val json=Json{ignoreUnknownKeys=true}
    /**
     * Stays null until a policy passes acceptPolicy. A rejected policy leaves the previous value
     * in place.
     */
    private val versionState=MutableStateFlow<AppVersionPolicy?>(null)
    val appVersion:StateFlow<AppVersionPolicy?> =versionState.asStateFlow()
    /**
     * With versionCode 40 and min_version_code 45 this is true. With no policy yet, the minimum
     * counts as 0, so it is false.
     */
    val updateRequired:Boolean get()=versionCode!=null && (appVersion.value?.min_version_code ?:0)>versionCode
    val updateAvailable:Boolean get()=versionCode!=null && (appVersion.value?.latest_version_code ?:0)>versionCode
    private val client=HttpClient(engine){
        // A 3xx response is not followed. It reaches checked, falls outside 200..299 and becomes
        // the generic server error.
        followRedirects=false
        // Values are in milliseconds: 30 s per request, 15 s to connect, 30 s of socket
        // inactivity.
        install(HttpTimeout){requestTimeoutMillis=30_000;connectTimeoutMillis=15_000;socketTimeoutMillis=30_000}
    }
    /**
     * Still reachable when an update is required, because send exempts the app-version path.
     */
    suspend fun refreshAppVersion(){
        acceptPolicy(send("app-version",HttpMethod.Get))
    }
    // Kebijakan hanya diterima bila tautannya menunjuk APK di host API sendiri lewat HTTPS.
    private fun acceptPolicy(body:String){
        val policy=decode<AppVersionPolicy>(body)
        // A malformed link becomes an ApiFailure instead of a parser exception leaking to callers.
        val download=try{Url(policy.download_url)}catch(_:Exception){throw ApiFailure(null,"Tautan pembaruan tidak valid.")}
        // Version codes must satisfy 0 <= min <= latest <= 2,100,000,000, so latest 50 with min 60
        // is rejected. The link must be exactly https on the API host, port 443, path
        // /downloads/raldaza.apk, with no user info, query or fragment.
        if(policy.latest_version_code !in 0..2_100_000_000 || policy.min_version_code !in 0..policy.latest_version_code
            || download.protocol!=URLProtocol.HTTPS || download.host!=Url(baseUrl).host || download.port!=443
            || !download.user.isNullOrEmpty() || !download.password.isNullOrEmpty() || download.fragment.isNotEmpty()
            || !download.parameters.isEmpty() || download.encodedPath!="/downloads/raldaza.apk")
            throw ApiFailure(null,"Kebijakan pembaruan tidak valid.")
        // Publishing happens only after every check passes, so collectors of appVersion never see
        // an unvalidated policy.
        versionState.value=policy
    }
    suspend fun login(phone:String,password:String,deviceName:String):LoginSession{
        val session=decode<LoginSession>(send("auth/login",HttpMethod.Post,body=json.encodeToString(LoginBody(phone,password,deviceName))))
        // A blank token or a non-positive user id counts as an unreadable response, even when the
        // status was 2xx.
        if(session.token.isBlank() || session.user.id<=0)throw ApiFailure(null,"Respons server tidak dapat dibaca. Coba lagi.")
        return session
    }
    internal suspend fun register(body:RegisterBody):LoginSession{
        val session=decode<LoginSession>(send("auth/register",HttpMethod.Post,body=json.encodeToString(body)))
        // Registration also insists on the customer role, so a session for any other role is
        // rejected.
        if(session.token.isBlank() || session.user.id<=0 || session.user.role!="customer")throw ApiFailure(null,"Respons server tidak dapat dibaca. Coba lagi.")
        return session
    }
    /**
     * Closes the engine passed in at construction as well, so that engine must not be reused
     * afterwards.
     */
    fun close(){client.close();client.engine.close()}
    suspend fun customerFields(token:String):List<ManagedField> =decode<DataResponse<List<ManagedField>>>(send("customer/fields",HttpMethod.Get,token)).data
    /**
     * page=2 with completeOnly gives plantings/7/reports?page=2&complete=1 for plantingId 7. page
     * itself is not range-checked.
     */
    suspend fun reports(token:String,plantingId:Long,page:Int=1,completeOnly:Boolean=false):List<Report> =decode<DataResponse<List<Report>>>(send("plantings/$plantingId/reports?page=$page${if(completeOnly)"&complete=1" else ""}",HttpMethod.Get,token)).data

    /**
     * This call builds its own multipart request instead of using send, so it repeats the update
     * gate and version headers itself. The size must be 1 to 10,485,760 bytes.
     */
    suspend fun saveFieldPhoto(token:String,fieldId:Long,bytes:ByteArray):ManagedField{
        require(fieldId>0 && bytes.size in 1..10*1024*1024)
        if(updateRequired)throw ApiFailure(426,"Perbarui aplikasi untuk melanjutkan.")
        val response=try{
            client.prepareRequest{
                method=HttpMethod.Post
                setBody(MultiPartFormDataContent(formData{
                    append("photo",bytes,Headers.build{
                        append(HttpHeaders.ContentType,"image/jpeg")
                        append(HttpHeaders.ContentDisposition,"filename=\"lahan.jpg\"")
                    })
                }))
                url("${baseUrl}customer/fields/$fieldId/photo")
                bearerAuth(token)
                accept(ContentType.Application.Json)
                versionCode?.let{header("X-App-Version-Code",it);header("X-App-Platform","android")}
            }.execute()
        }catch(error:CancellationException){throw error}catch(_:Exception){throw ApiFailure(null,"Foto lahan belum terkirim. Periksa koneksi lalu coba lagi.")}
        return decode<DataResponse<ManagedField>>(checked(response)).data
    }
    suspend fun customerFarmers(token:String):List<Farmer> =decode<DataResponse<List<Farmer>>>(send("customer/farmers",HttpMethod.Get,token)).data
    suspend fun customerPlantings(token:String):List<ManagedPlanting> =decode<DataResponse<List<ManagedPlanting>>>(send("customer/plantings",HttpMethod.Get,token)).data
    /**
     * The parent code is URL-encoded. A null parent omits the query entirely.
     */
    suspend fun customerReference(token:String,parent:String?=null):CustomerReference=decode(send("customer/reference${parent?.let{"?parent_code="+it.encodeURLParameter()} ?:""}",HttpMethod.Get,token))
    /**
     * Create and update share one call. A null id POSTs to customer/fields, while id 5 PUTs to
     * customer/fields/5. saveFarmer and savePlanting follow the same rule.
     */
    suspend fun saveField(token:String,body:FieldBody,id:Long?=null):ManagedField=decode<DataResponse<ManagedField>>(send("customer/fields${id?.let{"/$it"} ?:""}",if(id==null)HttpMethod.Post else HttpMethod.Put,token,json.encodeToString(body))).data
    suspend fun saveCropType(token:String,body:CropTypeBody):CropType=decode<DataResponse<CropType>>(send("customer/crop-types",HttpMethod.Post,token,json.encodeToString(body))).data
    suspend fun saveFarmer(token:String,body:FarmerBody,id:Long?=null):Farmer=decode<DataResponse<Farmer>>(send("customer/farmers${id?.let{"/$it"} ?:""}",if(id==null)HttpMethod.Post else HttpMethod.Put,token,json.encodeToString(body))).data
    suspend fun savePlanting(token:String,body:PlantingBody,id:Long?=null):Planting=decode<DataResponse<Planting>>(send("customer/plantings${id?.let{"/$it"} ?:""}",if(id==null)HttpMethod.Post else HttpMethod.Put,token,json.encodeToString(body))).data
    suspend fun createPlantingGroup(token:String,body:PlantingGroupBody):List<Planting> =decode<DataResponse<List<Planting>>>(send("customer/planting-groups",HttpMethod.Post,token,json.encodeToString(body))).data
    /**
     * kind is limited to the three collections and id must be positive. The response body is
     * discarded, but error statuses still throw through checked.
     */
    suspend fun deleteCustomerData(token:String,kind:String,id:Long){require(kind in listOf("fields","farmers","plantings")&&id>0);send("customer/$kind/$id",HttpMethod.Delete,token)}
    /**
     * Sends both the new status and the expected one in the body. Any mismatch handling happens on
     * the server, and shows up here only as an ApiFailure.
     */
    suspend fun changePlantingStatus(token:String,id:Long,status:String,expected:String){send("customer/plantings/$id/status",HttpMethod.Put,token,json.encodeToString(StatusBody(status,expected)))}
    suspend fun logout(token:String){send("auth/logout",HttpMethod.Post,token)}
    suspend fun plantings(token:String):List<Planting> = decode<DataResponse<List<Planting>>>(send("plantings",HttpMethod.Get,token)).data
    suspend fun planting(token:String,id:Long):Planting { require(id>0); return decode<DataResponse<Planting>>(send("plantings/$id",HttpMethod.Get,token)).data }
    suspend fun changePassword(token:String,current:String,password:String,confirmation:String){send("auth/password",HttpMethod.Put,token,json.encodeToString(PasswordBody(current,password,confirmation)))}
    suspend fun appConfig(token:String):AppConfig = decode(send("app-config",HttpMethod.Get,token))
    /**
     * sort must be 1..5. complete adds &complete=1 to the query.
     */
    suspend fun confirmPhoto(token:String,reportId:Long,sort:Int=1,complete:Boolean=false):Report {
        require(reportId>0&&sort in 1..5); return decode<DataResponse<Report>>(send("reports/$reportId/photo/complete?sort=$sort${if(complete)"&complete=1" else ""}",HttpMethod.Post,token)).data
    }
    suspend fun completeReport(token:String,reportId:Long):Report {
        require(reportId>0)
        return decode<DataResponse<Report>>(send("reports/$reportId/complete",HttpMethod.Post,token)).data
    }
    suspend fun createReport(token:String,plantingId:Long,uuid:String,photoTakenAt:String?=null,notes:String?=null,photos:List<PhotoBody> = emptyList(),recordedAt:String?=null,videoExpected:Boolean=false):ReportCreated {
        // With no explicit photos, a non-null photoTakenAt becomes a single photo with sort 1.
        // With neither, the report carries no photos.
        val bodies=photos.ifEmpty{if(photoTakenAt==null)emptyList() else listOf(PhotoBody(1,photoTakenAt))}
        // An explicit photoTakenAt wins. Otherwise the taken_at of the sort-1 photo is used, or
        // null if there is none.
        val recoveryTakenAt=photoTakenAt ?: bodies.firstOrNull{it.sort==1}?.taken_at
        try{
            return decode(send("plantings/$plantingId/reports",HttpMethod.Post,token,json.encodeToString(ReportBody(uuid,recoveryTakenAt,notes,bodies,recordedAt,videoExpected))))
        }catch(error:ApiFailure){
            // Only a conflict is recovered. Every other failure reaches the caller unchanged.
            if(error.status!=409)throw error
            // Laporan hari ini milik perangkat ini sendiri dianggap sudah terkirim.
            val remote=planting(token,plantingId).today_report
            // Matching client_uuid makes a retry with the same uuid idempotent: the earlier report
            // is returned as if just created.
            if(remote!=null && remote.client_uuid==uuid)return ReportCreated(remote)
            throw ApiFailure(409,"Laporan lain sudah ada untuk tanggal ini. File lokal tetap tersimpan. Hubungi pemilik kebun.")
        }
    }
    /**
     * startVideo, videoParts and completeVideo all address the same reportId. Part numbers go out
     * as a list and the completed parts come back in CompleteVideoBody.
     */
    suspend fun startVideo(token:String,reportId:Long,body:VideoStartBody):VideoStarted = decode(send("reports/$reportId/video/start",HttpMethod.Post,token,json.encodeToString(body)))
    suspend fun videoParts(token:String,reportId:Long,numbers:List<Int>):PartUrls = decode(send("reports/$reportId/video/parts",HttpMethod.Post,token,json.encodeToString(PartsBody(numbers))))
    suspend fun completeVideo(token:String,reportId:Long,parts:List<VideoPart>):Report = decode<DataResponse<Report>>(send("reports/$reportId/video/complete",HttpMethod.Post,token,json.encodeToString(CompleteVideoBody(parts)))).data

    private suspend fun send(path:String,method:HttpMethod,token:String?=null,body:String?=null):String {
        // logout and version refresh stay allowed so a blocked app can still sign out and learn
        // the new policy.
        if(updateRequired&&path !in listOf("app-version","auth/logout"))throw ApiFailure(426,"Perbarui aplikasi untuk melanjutkan. Laporan lokal tetap tersimpan.")
        val response=try{client.prepareRequest{
            url(baseUrl+path); this.method=method; accept(ContentType.Application.Json)
            versionCode?.let{header("X-App-Version-Code",it.toString());header("X-App-Platform","android")}
            // The Content-Type header is set only when a body exists, so GET and DELETE carry
            // none.
            token?.let{bearerAuth(it)}; body?.let{contentType(ContentType.Application.Json);setBody(it)}
        }.execute()}catch(error:CancellationException){throw error}catch(_:Exception){throw ApiFailure(null,"Tidak ada koneksi. Periksa jaringan lalu coba lagi.")}
        return checked(response)
    }
    /**
     * Checks run in a fixed order, and the first matching status wins. Anything left over must be
     * 2xx to return a body.
     */
    private suspend fun checked(response:HttpResponse): String {
        // The 426 body is parsed as a version policy first. An invalid or unreadable body throws
        // that failure instead of the 426 one. An accepted policy usually makes updateRequired
        // true, which blocks later calls.
        if(response.status==HttpStatusCode.UpgradeRequired){acceptPolicy(response.bodyAsText());throw ApiFailure(426,"Perbarui aplikasi untuk melanjutkan. Laporan lokal tetap tersimpan.")}
        if(response.status==HttpStatusCode.Unauthorized) throw ApiFailure(401,"Sesi berakhir, silakan masuk lagi.")
        // Only a 403 carrying this header with value 1 is marked teamDisabled. Any other 403 falls
        // through to the generic server error.
        if(response.status==HttpStatusCode.Forbidden&&response.headers["X-Raldaza-Team-Disabled"]=="1")
            throw ApiFailure(403,"Bantuan tim belum aktif. Catatan tetap tersimpan dan dapat dicoba lagi setelah diaktifkan.",teamDisabled=true)
        if(response.status==HttpStatusCode.TooManyRequests){
            // Only a numeric Retry-After in seconds is used, and negative values become 0. A
            // date-form header yields null and the message without a wait time.
            val retryAfter=response.headers[HttpHeaders.RetryAfter]?.toLongOrNull()?.coerceAtLeast(0)
            val retryMessage=if(retryAfter==null)"Terlalu banyak percobaan. Coba lagi nanti."else"Terlalu banyak percobaan. Coba lagi dalam $retryAfter detik."
            throw ApiFailure(429,retryMessage,retryAfterSeconds=retryAfter)
        }
        // Field errors come from ErrorBody. If that body cannot be decoded, the caller gets the
        // unreadable-response failure instead of a 422.
        if(response.status==HttpStatusCode.UnprocessableEntity)throw decode<ErrorBody>(response.bodyAsText()).let{ApiFailure(422,it.message,it.errors)}
        if(response.status.value !in 200..299) throw ApiFailure(response.status.value,"Terjadi kesalahan pada server. Coba lagi nanti.")
        return response.bodyAsText()
    }
    /**
     * Only serialization errors are mapped to the unreadable-response ApiFailure. reified lets
     * each call site name its target type directly.
     */
    private inline fun <reified T> decode(body:String):T=try{json.decodeFromString<T>(body)}catch(_:SerializationException){throw ApiFailure(null,"Respons server tidak dapat dibaca. Coba lagi.")}
}
