package com.solvovio.chofer

import android.net.ConnectivityManager
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One MockWebServer as the app's server, set before Api is first used; replies by endpoint name. */
object Backend {
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val (code, body) = replies[request.path!!.substringAfterLast('/')] ?: (404 to "")
                // A negative code drops the connection: a network failure.
                return if (code < 0) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else MockResponse().setResponseCode(code).setBody(body)
            }
        }
        start()
        System.setProperty("solvovio.api", url("/api/").toString())
    }

    fun reset(vararg bodies: Pair<String, String>) = apply {
        replies.clear()
        requests.clear()
        bodies.forEach { (name, body) -> reply(name, body) }
        // The device has no active network, so osmdroid fetches no map tiles.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    fun reply(name: String, body: String, code: Int = 200) = replies.put(name, code to body)

    fun sent(name: String): JSONObject = JSONObject(requests.last { it.path!!.endsWith(name) }.body.clone().readUtf8())
}


/** Runs the main looper, with real time passing for the network, until [done] or five seconds. */
fun waitFor(done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

fun keepToken(token: String = "t0k") =
    RuntimeEnvironment.getApplication().getSharedPreferences("solvovio", 0).edit().putString("token", token).commit()
