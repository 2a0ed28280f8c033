/*
 * Robolectric tests drive SyncService against the shared Backend mock server. Each poll scripts
 * replies for the news and payment endpoints, then runs the main looper. It waits until two more
 * requests have arrived and then compares every notification title posted so far.
 */
package com.solvovio.chofer

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SyncServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with no replies and no
     * recorded requests.
     */
    private val backend = Backend.reset()
    /**
     * Read again from the shadow NotificationManager on each access; a notification without a
     * title counts as an empty string.
     */
    private val titles
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }

    private fun poll(news: String, payment: String, expectedTitles: List<String>) {
        backend.reply("novedades_chofer.php", news)
        backend.reply("estado_pago.php", payment)
        val before = backend.requests.size
        // Before any request the clock does not advance; later polls move it seven seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(if (before == 0) 0L else 7L))
        // One request per endpoint per round, hence before + 2.
        waitFor { backend.requests.size >= before + 2 && titles.size >= expectedTitles.size }
        // A short wait lets any extra notification land, so the exact comparison below also
        // catches surplus titles.
        Thread.sleep(300)
        // Sorting makes the check ignore posting order.
        assertEquals(expectedTitles.sorted(), titles.sorted())
    }

    @Test
    fun pollsNotifyNewRequestsTripsAndPayments() {
        keepToken("k9")
        Robolectric.buildService(SyncService::class.java).create()
        val pending = """{"ok":true,"pago":{"plan_id":2,"estado":"pendiente"}}"""
        val active = "SolvoVio Chofer activo"
        poll("""{"ok":true,"nuevas_solicitudes":[{"id":5}]}""", pending, listOf(active, "Nueva consulta de precio"))
        assertEquals("Bearer k9", backend.requests.last().getHeader("Authorization"))
        poll("""{"ok":true,"nuevas_solicitudes":[{"id":5}],"viaje_activo":{"id":9}}""", pending,
            listOf(active, "Nueva consulta de precio", "¡Viaje confirmado!"))
        // Only the payment state changes, from "pendiente" to "aprobado", so only "Suscripción
        // activada" is added to the expected titles.
        poll("""{"ok":true,"nuevas_solicitudes":[{"id":5}],"viaje_activo":{"id":9}}""", pending.replace("pendiente", "aprobado"),
            listOf(active, "Nueva consulta de precio", "¡Viaje confirmado!", "Suscripción activada"))
    }

    @Test
    fun withoutATokenTheServiceStopsAndPollsNothing() {
        val service = Robolectric.buildService(SyncService::class.java).create().get()
        // Eight seconds is more than the seven-second step the polls use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        Thread.sleep(300)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(backend.requests.isEmpty())
    }
}
