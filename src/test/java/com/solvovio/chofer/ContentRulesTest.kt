/*
 * Tests the request offer content, the trip route map and the location listener inside a bare
 * ComponentActivity, with no screen or backend flow around them. They show how prices and
 * distances are displayed, which digits a typed price keeps, when the map, markers and
 * straight-line fallback appear, and which fix the listener keeps.
 */
package com.solvovio.chofer

import android.location.Location
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@RunWith(AndroidJUnit4::class)
class ContentRulesTest {
    init {
        Backend.reset()
    }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Renders only the offer content for request id 4, with two passengers, inside an
     * AnimatedVisibility scope. Quotes are captured into a list instead of being sent.
     */
    private fun offer(offer: Double, distance: Int, price: androidx.compose.runtime.MutableState<String>, quotes: MutableList<Pair<Int, Double>>) {
        // A 0.0 coordinate leaves the map out.
        val trip = JSONObject().put("ruta_distancia_m", distance).put("origen_lat", 0.0)
        compose.setContent {
            AnimatedVisibility(true) {
                RequestsOfferContent("pasajero", trip, "Parque", "Vedado", offer, {}, 4, price, { id, p -> quotes += id to p }, "", 2)(this)
            }
        }
    }

    @Test
    fun offerContentRules() {
        val price = mutableStateOf("")
        val quotes = mutableListOf<Pair<Int, Double>>()
        offer(250.6, 2350, price, quotes)
        // The 250.6 offer rounds to 251, and 2350 m shows as 2.4 km.
        compose.onNodeWithText("Oferta del cliente: 251 CUP").assertExists()
        compose.onNodeWithText("Aproximadamente 2.4 km").assertExists()
        compose.onNodeWithText("Enviar precio").assertIsNotEnabled()
        val field = compose.onNode(hasSetTextAction())
        // An all-zero price keeps the send button disabled.
        field.performTextReplacement("000")
        compose.onNodeWithText("Enviar precio").assertIsNotEnabled()
        // Non-digits are dropped and six digits are kept at most: "1a2.3-4567890" has the digits
        // 1234567890, which become "123456".
        field.performTextReplacement("1a2.3-4567890")
        assertEquals("123456", price.value)
        compose.onNodeWithText("Enviar precio").assertIsEnabled().performClick()
        // Sending passes the request id and the price as a Double.
        assertEquals(listOf(4 to 123456.0), quotes)
    }

    @Test
    fun noOfferAndNoDistanceLeaveTheirLinesOut() {
        // A zero offer removes the accept button, and a zero distance removes the distance line.
        offer(0.0, 0, mutableStateOf(""), mutableListOf())
        compose.onNodeWithText("Tu precio").assertExists()
        compose.onNodeWithText("Aproximadamente", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Aceptar oferta").assertDoesNotExist()
    }

    /**
     * Searches the view tree depth-first for the osmdroid MapView that the composable hosts.
     */
    private fun mapView(view: View = compose.activity.window.decorView): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    @Test
    fun routeMapRules() {
        val route = mutableStateOf<String?>("[[-82.36,23.13],[-82.37,23.125],[-82.38,23.12]]")
        val originLat = mutableStateOf(23.13)
        compose.setContent { DriverTripRouteMap(route.value, originLat.value, -82.36, 23.12, -82.38) }
        fun points() = mapView()!!.overlays.filterIsInstance<Polyline>().single().actualPoints.map { it.latitude to it.longitude }
        // Route JSON pairs are longitude first, so [-82.37,23.125] becomes the point 23.125,
        // -82.37.
        assertEquals(listOf(23.13 to -82.36, 23.125 to -82.37, 23.12 to -82.38), points())
        val markers = mapView()!!.overlays.filterIsInstance<Marker>()
        // Four markers are expected: two untitled ones at origin and destination, then ones titled
        // "Inicio" and "Fin".
        assertEquals(listOf(null, null, "Inicio", "Fin"), markers.map { it.title })
        assertEquals(listOf(GeoPoint(23.13, -82.36), GeoPoint(23.12, -82.38)), markers.take(2).map { it.position })
        // Empty or unparsable route JSON falls back to a straight line from origin to destination.
        for (straight in listOf("", "[[broken")) {
            route.value = straight
            compose.waitForIdle()
            assertEquals(listOf(23.13 to -82.36, 23.12 to -82.38), points())
        }
        // A 0.0 origin latitude removes the map and its "Recorrido" label.
        originLat.value = 0.0
        compose.waitForIdle()
        assertNull(mapView())
        compose.onNodeWithText("Recorrido").assertDoesNotExist()
    }

    @Test
    fun locationListenerKeepsTheBestFix() {
        val best = Ref.ObjectRef<Location>()
        val current = mutableStateOf<Location?>(null)
        val listener = DriverLocationListener(best, current)
        fun fix(accuracy: Float, minute: Int) = Location("gps").apply { this.accuracy = accuracy; time = minute * 60_000L }
        val first = fix(20f, 0)
        listener.onLocationChanged(first)
        assertSame(first, current.value)
        // Accuracy 50 one minute after a 20 fix is neither sharper nor more than two minutes
        // newer, so it is ignored.
        listener.onLocationChanged(fix(50f, 1))
        assertSame(first, current.value)
        // At minute 3 the best fix is three minutes old, beyond two minutes, so even this less
        // accurate fix is taken.
        val older = fix(50f, 3)
        listener.onLocationChanged(older)
        assertSame(older, current.value)
        val sharper = fix(10f, 3)
        listener.onLocationChanged(sharper)
        assertSame(sharper, best.element)
        assertSame(sharper, current.value)
        // Equal accuracy is enough to replace the best fix.
        val asSharp = fix(10f, 3)
        listener.onLocationChanged(asSharp)
        assertSame(asSharp, best.element)
    }
}
