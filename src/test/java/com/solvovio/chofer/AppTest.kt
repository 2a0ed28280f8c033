/*
 * End-to-end tests that launch MainActivity under Robolectric against stub replies. They cover
 * sign-in, a kept token, quoting and accepting requests, paying a plan, and showing and releasing
 * GPS updates. One class runs without the location permission. Stub replies and any saved token
 * are set up before the compose rule launches the activity.
 */
package com.solvovio.chofer

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Two requests: id 7 for three passengers with a 250 offer, and id 8 for cargo "mudanza" with no
 * offer or route. There is no active trip.
 */
private const val NEWS = """{"ok":true,"nuevas_solicitudes":[
 {"id":7,"tipo":"pasajero","origen":"Parque Central","destino":"Vedado","origen_lat":23.13,"origen_lng":-82.36,"destino_lat":23.12,
  "destino_lng":-82.38,"ruta_json":"[[-82.36,23.13],[-82.38,23.12]]","ruta_distancia_m":2350,"oferta":250,"pasajeros":3,"categoria_carga":""},
 {"id":8,"tipo":"carga","origen":"Mercado","destino":"Puerto","origen_lat":23.1,"origen_lng":-82.3,"destino_lat":23.2,"destino_lng":-82.4,
  "ruta_json":"","ruta_distancia_m":0,"oferta":0,"pasajeros":0,"categoria_carga":"mudanza"}],"viaje_activo":null}"""

@RunWith(AndroidJUnit4::class)
class SignInTest {
    private val backend = Backend.reset()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun signIn(password: String) {
        compose.onNode(hasSetTextAction() and hasText("Teléfono")).performTextInput("55512345")
        // Only the phone is filled here, so the button must still be disabled.
        compose.onNodeWithText("Ingresar").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Contraseña")).performTextInput(password)
        compose.onNodeWithText("Ingresar").performClick()
    }

    @Test
    fun goodPasswordKeepsTheTokenStartsSyncAndShowsTheMenu() {
        backend.reply("login_chofer.php", """{"ok":true,"token":"abc123"}""")
        backend.reply("novedades_chofer.php", NEWS)
        signIn("ruta2026")
        // The "Planes" entry appears only once MainScreen has replaced the form.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Planes").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("55512345", backend.sent("login_chofer.php").getString("telefono"))
        assertEquals("ruta2026", backend.sent("login_chofer.php").getString("password"))
        assertEquals("abc123", Api.token)
        assertEquals("abc123", compose.activity.getSharedPreferences("solvovio", 0).getString("token", ""))
        // The started-service queue shows that sign-in started SyncService.
        assertEquals(SyncService::class.java.name, shadowOf(compose.activity).nextStartedService.component!!.className)
        compose.onNodeWithText("Solicitudes").assertExists()
    }

    @Test
    fun wrongPasswordShowsApisText() {
        // A 401 with ok false must surface Api's fixed authentication text and leave the button
        // usable.
        backend.reply("login_chofer.php", """{"ok":false}""", 401)
        signIn("malo")
        compose.waitUntil(5000) { compose.onAllNodesWithText("No se pudo autenticar", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ingresar").assertIsEnabled()
        assertEquals("", Api.token)
    }
}

@RunWith(AndroidJUnit4::class)
class SignedInTest {
    private val backend = Backend.reset("novedades_chofer.php" to NEWS, "aceptar_oferta.php" to """{"ok":true}""",
        "cotizar_solicitud.php" to """{"ok":true}""", "pagar_plan.php" to """{"ok":true}""",
        "planes.php" to """{"ok":true,"planes":[{"id":1,"nombre":"Día","descripcion":"Un día","precio":150,"horas":24},
            {"id":2,"nombre":"Semana","descripcion":"Siete días","precio":800,"horas":168,"insignia":"El más elegido","destacado":true}]}""")
    private val location = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)

    /**
     * Runs before the compose rule field is built, so the activity starts with a kept token and
     * the fine location permission.
     */
    init {
        keepToken()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun keptTokenOpensTheMenuAndChoosingPlanesSelectsIt() {
        assertEquals(SyncService::class.java.name, shadowOf(compose.activity).nextStartedService.component!!.className)
        // The default route selects "Solicitudes" without any click.
        compose.onNodeWithText("Solicitudes").assertIsSelected()
        compose.onNodeWithText("Planes").performClick()
        compose.onNodeWithText("Planes").assertIsSelected()
        compose.onNodeWithText("Comprobante").assertExists()
    }

    @Test
    fun requestsAreListedQuotedAndAccepted() {
        waitForText("Viaje para 3 pasajeros")
        // The cargo request's label reads "Mudanza", built from the category "mudanza", and
        // clicking it expands request 8.
        compose.onNodeWithText("Mudanza", substring = true).performClick()
        compose.onNode(hasSetTextAction() and hasText("Tu precio")).performScrollTo().performTextInput("1500")
        compose.onNodeWithText("Enviar precio").performScrollTo().performClick()
        waitForText("Precio enviado")
        assertEquals(8, backend.sent("cotizar_solicitud.php").getInt("solicitud_id"))
        assertEquals(1500.0, backend.sent("cotizar_solicitud.php").getDouble("precio"), 0.0)

        compose.onNodeWithText("Viaje para 3 pasajeros", substring = true).performScrollTo().performClick()
        // The only "null}" in NEWS is the active-trip value, so the reload after accepting returns
        // a trip for request 7.
        backend.reply("novedades_chofer.php", NEWS.replace("null}", """{"id":7,"origen":"Parque Central","destino":"Vedado",
            "origen_lat":23.13,"origen_lng":-82.36,"destino_lat":23.12,"destino_lng":-82.38}}"""))
        compose.onNodeWithText("Aceptar oferta").performScrollTo().performClick()
        waitForText("Viaje activo")
        assertEquals(7, backend.sent("aceptar_oferta.php").getInt("solicitud_id"))
    }

    @Test
    fun plansAreListedAndAPlanIsPaidWithTheReceipt() {
        compose.onNodeWithText("Planes").performClick()
        waitForText("El más elegido")
        compose.onNodeWithText("800 CUP").assertExists()
        // The first "Elegir plan" stays disabled while the shared receipt field is empty.
        compose.onAllNodesWithText("Elegir plan").onFirst().assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Comprobante")).performTextInput("TRF-991")
        // The second button belongs to the featured plan, id 2.
        compose.onAllNodesWithText("Elegir plan")[1].performScrollTo().performClick()
        waitForText("pendiente")
        assertEquals(2, backend.sent("pagar_plan.php").getInt("plan_id"))
        assertEquals("TRF-991", backend.sent("pagar_plan.php").getString("comprobante"))
    }

    @Test
    fun aGpsFixIsShownAndLeavingRemovesTheListener() {
        assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty())
        // A 5 m fix beats anything seen before, so its coordinates appear formatted to five
        // decimals.
        shadowOf(location).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.13302; longitude = -82.38304; accuracy = 5f; time = System.currentTimeMillis()
        })
        waitForText("Tu ubicación: 23.13302, -82.38304")
        // Destroying the activity disposes the location effect, which must leave no listeners
        // behind.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(shadowOf(location).locationUpdateListeners.isEmpty())
    }
}

@RunWith(AndroidJUnit4::class)
class NoLocationPermissionTest {
    init {
        Backend.reset("novedades_chofer.php" to NEWS)
        keepToken()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutPermissionNothingIsRegistered() {
        compose.onNodeWithText("Activa tu ubicación").assertExists()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).locationUpdateListeners.isEmpty())
    }
}
