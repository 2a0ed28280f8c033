/*
 * Sends JSON requests to the SolvoVio server through one shared OkHttp client and hands every
 * outcome to a callback on the main thread as a JSONObject. post and get build the URL from BASE
 * plus a relative path, add a bearer header from the shared token when asked, and enqueue the call
 * asynchronously. Each response is read, screened for HTML and parsed, then either passed through
 * or replaced by an object with ok false, the HTTP code and an error message. Callers set token
 * before authenticated calls.
 */
package com.solvovio.chofer

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Cliente HTTP compartido con la API de SolvoVio. */
object Api {
    /**
     * Paths are appended directly, so they must not start with a slash. The system property
     * solvovio.api points the app at another server.
     */
    val BASE: String = System.getProperty("solvovio.api").orEmpty().ifBlank { "https://api.example/solvovio/api/" }

    /**
     * One client serves every call, so connections and worker threads are shared.
     */
    private val client = OkHttpClient()
    private val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Results are posted back to the main looper because OkHttp runs callbacks on its own worker
     * threads.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared by post and get; while it is blank, authenticated calls go out without an
     * Authorization header.
     */
    var token: String = ""

    /**
     * Sends body as JSON to BASE + path; with the default BASE, the path "login" hits
     * .../solvovio/api/login. cb is invoked later through deliver, never before this method
     * returns.
     */
    fun post(path: String, body: JSONObject, auth: Boolean = false, cb: (JSONObject) -> Unit) {
        val req = Request.Builder().url(BASE + path)
            .post(body.toString().toRequestBody(jsonType))
        if (auth && token.isNotBlank()) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).enqueue(object : Callback {
            // Network failures give ok false and the exception message but no http_code key, which
            // separates them from server replies.
            override fun onFailure(call: Call, e: IOException) = deliver(cb, JSONObject().put("ok", false).put("error", e.message ?: "Error de red"))
            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body is read, on every branch.
                response.use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // HTML error pages from the hosting skip parsing and fall through to the
                    // generated message.
                    val looksLikeHtml = raw.trimStart().startsWith("<!DOCTYPE", ignoreCase = true) || raw.trimStart().startsWith("<html", ignoreCase = true)
                    val parsed = if (looksLikeHtml) null else runCatching { JSONObject(raw) }.getOrNull()
                    // A 2xx JSON body passes through untouched, with no ok key added. A 2xx reply
                    // that is not JSON, such as code 200 with an empty body, reaches the last
                    // branch and gets the generic message ending in (200).
                    val out = if (resp.isSuccessful && parsed != null) {
                        parsed
                    } else if (parsed != null && parsed.has("error")) {
                        // A non-2xx JSON reply with an error key keeps the server's text and gains
                        // ok false plus the status code.
                        parsed.put("ok", false).put("http_code", resp.code)
                    } else {
                        JSONObject()
                            .put("ok", false)
                            .put("http_code", resp.code)
                            .put("error", when (resp.code) {
                                401 -> "No se pudo autenticar. Revisa el número y la contraseña."
                                403 -> "Tu cuenta todavía no está habilitada para esta acción."
                                404 -> "Servicio de SolvoVio no encontrado en el servidor. Actualiza los archivos del hosting."
                                500 -> "El servidor de SolvoVio tuvo un error interno."
                                else -> "No se pudo completar la solicitud con el servidor de SolvoVio (${resp.code})."
                            })
                    }
                    deliver(cb, out)
                }
            }
        })
    }

    /**
     * Same header and response handling as post, but sends a plain GET with no body.
     */
    fun get(path: String, auth: Boolean = false, cb: (JSONObject) -> Unit) {
        val req = Request.Builder().url(BASE + path)
        if (auth && token.isNotBlank()) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = deliver(cb, JSONObject().put("ok", false).put("error", e.message ?: "Error de red"))
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    val looksLikeHtml = raw.trimStart().startsWith("<!DOCTYPE", ignoreCase = true) || raw.trimStart().startsWith("<html", ignoreCase = true)
                    val parsed = if (looksLikeHtml) null else runCatching { JSONObject(raw) }.getOrNull()
                    val out = if (resp.isSuccessful && parsed != null) {
                        parsed
                    } else if (parsed != null && parsed.has("error")) {
                        parsed.put("ok", false).put("http_code", resp.code)
                    } else {
                        JSONObject()
                            .put("ok", false)
                            .put("http_code", resp.code)
                            .put("error", when (resp.code) {
                                401 -> "No se pudo autenticar. Revisa el número y la contraseña."
                                403 -> "Tu cuenta todavía no está habilitada para esta acción."
                                404 -> "Servicio de SolvoVio no encontrado en el servidor. Actualiza los archivos del hosting."
                                500 -> "El servidor de SolvoVio tuvo un error interno."
                                else -> "No se pudo completar la solicitud con el servidor de SolvoVio (${resp.code})."
                            })
                    }
                    deliver(cb, out)
                }
            }
        })
    }

    /**
     * Every result, success or failure, passes through here, so cb always runs on the main thread
     * and may touch UI.
     */
    private fun deliver(cb: (JSONObject) -> Unit, data: JSONObject) {
        main.post { cb(data) }
    }
}
