/*
 * Sends requests to the backend's single api.php endpoint in three shapes: a query-string GET, a
 * JSON-body POST and a multipart upload, each adding a bearer token when one is given. All three
 * build an OkHttp Request and pass it to execute, which runs the blocking call on one shared
 * client, unwraps the JSON envelope and returns only its data object or throws ApiException. The
 * suspend wrappers move these blocking calls onto the IO dispatcher so coroutine callers need not
 * block their own thread.
 */
package com.ixlaro.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Thin OkHttp wrapper around api.php. All data calls go through here so the
 * transport concerns (auth header, JSON envelope, error handling) live in one place.
 */
object ApiClient {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is shared by every call so connections are pooled; exceeding the 15 s connect or
     * 30 s read timeout surfaces as an OkHttp IOException, not ApiException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** GET: api.php?action=<action> plus extra query params. Returns the "data" object. */
    fun get(action: String, token: String?, params: Map<String, Any?> = emptyMap()): JSONObject {
        val base = "${ApiConfig.BASE_URL}/core/api.php".toHttpUrl()
        // Null-valued params are dropped rather than sent as "null", and the rest are stringified,
        // e.g. mapOf("id" to 5, "q" to null) gives ?action=x&id=5.
        val url = base.newBuilder().addQueryParameter("action", action).apply {
            for ((k, v) in params) if (v != null) addQueryParameter(k, v.toString())
        }.build()
        val req = Request.Builder().url(url).apply {
            // Without a token no Authorization header is sent, which lets unauthenticated actions
            // share this path.
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        return execute(req)
    }

    /** POST: api.php with a JSON body carrying "action" plus params. Returns "data". */
    fun post(action: String, token: String?, params: Map<String, Any?>): JSONObject {
        val body = JSONObject().put("action", action).apply {
            // The action key is written first, so a params entry named "action" would replace it;
            // null values are skipped, so ("id" to 7, "note" to null) yields {"action":…,"id":7}.
            for ((k, v) in params) if (v != null) put(k, v)
        }.toString().toRequestBody(JSON)
        val req = Request.Builder()
            .url("${ApiConfig.BASE_URL}/core/api.php")
            .post(body)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return execute(req)
    }

    /**
     * Multipart POST: ?action=<action> with text [fields] AND a single file part.
     * Used by the file-upload actions — JSON can't carry binary.
     * Returns the response "data" object. Throws ApiException on a non-2xx status.
     */
    fun postMultipart(
        action: String,
        token: String?,
        fields: Map<String, String> = emptyMap(),
        fileField: String,
        fileName: String,
        fileBytes: ByteArray,
        fileMime: String
    ): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            for ((k, v) in fields) addFormDataPart(k, v)
            // The whole file is held in memory as a byte array; text fields precede the file part
            // in the form body.
            addFormDataPart(fileField, fileName, fileBytes.toRequestBody(fileMime.toMediaType()))
        }.build()
        val req = Request.Builder()
            .url("${ApiConfig.BASE_URL}/core/api.php?action=$action")
            .post(body)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return execute(req)
    }

    /** Runs the request, parses the {success,message,data} envelope, throws on failure. */
    private fun execute(req: Request): JSONObject {
        // use closes the response on every path, including the throws below.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val root = try {
                // A blank body becomes an empty object so a body-less error still reaches the
                // status check and reports "HTTP <code>".
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: Exception) {
                // A body that is not valid JSON is rejected even on a 2xx status, keeping the HTTP
                // code.
                throw ApiException(resp.code, "Malformed server response")
            }
            if (!resp.isSuccessful) {
                // The server's message is preferred; if absent or blank a 404 yields "HTTP 404".
                throw ApiException(resp.code, root.optString("message").ifBlank { "HTTP ${resp.code}" })
            }
            // A missing or non-object data field yields an empty object, so callers never receive
            // null.
            return root.optJSONObject("data") ?: JSONObject()
        }
    }

    // ---- Coroutine wrappers (OkHttp is blocking; run it on the IO dispatcher) ----

    suspend fun getAsync(action: String, token: String?, params: Map<String, Any?> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) { get(action, token, params) }

    /**
     * Exceptions thrown by the blocking call propagate unchanged to the awaiting coroutine.
     */
    suspend fun postAsync(action: String, token: String?, params: Map<String, Any?> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) { post(action, token, params) }

    suspend fun postMultipartAsync(
        action: String, token: String?,
        fields: Map<String, String> = emptyMap(),
        fileField: String, fileName: String, fileBytes: ByteArray, fileMime: String
    ): JSONObject = withContext(Dispatchers.IO) {
        postMultipart(action, token, fields, fileField, fileName, fileBytes, fileMime)
    }
}
