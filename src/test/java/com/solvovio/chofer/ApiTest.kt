/*
 * Checks how Api shapes its replies and headers against a stub backend. Successful bodies pass
 * through unchanged, while error statuses get ok false, the status code and a readable message.
 * The bearer header is sent only for authenticated calls with a non-blank token.
 */
package com.solvovio.chofer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    /**
     * JUnit builds a fresh instance per test method, so every test starts from its own
     * Backend.reset().
     */
    private val backend = Backend.reset()

    /**
     * Api answers through a callback, so the reply is captured and the call waits until it
     * arrives.
     */
    private fun call(post: Boolean = false, auth: Boolean = false): JSONObject {
        var reply: JSONObject? = null
        if (post) Api.post("x.php", JSONObject().put("a", 1), auth) { reply = it } else Api.get("x.php", auth) { reply = it }
        waitFor { reply != null }
        return reply!!
    }

    @Test
    fun repliesFollowTheErrorRules() {
        backend.reply("x.php", """{"ok":true,"n":1}""")
        assertEquals("""{"ok":true,"n":1}""", call().toString())
        // A 422 status wins over the body's ok true: the server's own error text is kept, ok
        // becomes false and the status is added as http_code.
        backend.reply("x.php", """{"ok":true,"error":"Plan inexistente"}""", 422)
        call(post = true).let {
            assertEquals("Plan inexistente", it.getString("error"))
            assertFalse(it.getBoolean("ok"))
            assertEquals(422, it.getInt("http_code"))
        }
        val texts = mapOf(
            401 to "No se pudo autenticar. Revisa el número y la contraseña.",
            403 to "Tu cuenta todavía no está habilitada para esta acción.",
            404 to "Servicio de SolvoVio no encontrado en el servidor. Actualiza los archivos del hosting.",
            500 to "El servidor de SolvoVio tuvo un error interno.",
            200 to "No se pudo completar la solicitud con el servidor de SolvoVio (200)."
        )
        for ((code, text) in texts) {
            backend.reply("x.php", if (code == 200) "<!DOCTYPE html><p>{}</p>" else """{"ok":false}""", code)
            // Even codes (404, 500, 200) go by POST and odd ones (401, 403) by GET, so both verbs
            // get the fixed texts. A 200 whose body is HTML gets the generic text with the code.
            assertEquals(text, call(post = code % 2 == 0).getString("error"))
        }
        // With status -1, the reply still has ok false but no http_code key.
        backend.reply("x.php", "", -1)
        call().let {
            assertFalse(it.getBoolean("ok"))
            assertFalse(it.has("http_code"))
        }
    }

    @Test
    fun bearerTokenOnlyWhenAskedAndSet() {
        backend.reply("x.php", "{}")
        Api.token = ""
        call(auth = true)
        assertNull(backend.requests.last().getHeader("Authorization"))
        Api.token = "abc"
        call(post = true)
        assertNull(backend.requests.last().getHeader("Authorization"))
        call(post = true, auth = true)
        assertEquals("Bearer abc", backend.requests.last().getHeader("Authorization"))
        call(auth = true)
        assertEquals("Bearer abc", backend.requests.last().getHeader("Authorization"))
    }
}
