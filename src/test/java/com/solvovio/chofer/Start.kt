/*
 * main picks a launcher class and runs it through JUnitCore, which calls Launcher.start. start
 * replays the steps one by one, and after each step host plays the system's part: it grants
 * pending permissions, runs requested services, delivers the optional GPS fix and prints new
 * notifications, visible texts and, in screenshot mode, a PNG. The answered and shown sets make
 * each permission request and each notification count only once.
 */
package com.solvovio.chofer

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

/**
 * The start: runs MainActivity under Robolectric, which only runs inside a JUnit runner, and plays
 * the host: the user's steps (-Dsteps="type:<label>=<text>;click:<text>;wait:<seconds>"), the
 * permissions granted, the services started, the notifications shown, a GPS fix (-Dgps=<lat>,<lng>),
 * the visible texts after each step and, where Robolectric has native graphics, a PNG per step in
 * target/start/. Not named *Test, so surefire leaves it alone.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // Screenshots need Robolectric's native runtime, so they are used only when its x86_64
        // Linux library is on the classpath and the JVM runs on that architecture.
        val native = Start::class.java.classLoader.getResource("native/linux/x86_64/librobolectric-nativeruntime.so") != null &&
            System.getProperty("os.arch") in setOf("amd64", "x86_64")
        val core = JUnitCore().apply { addListener(TextListener(System.out)) }
        // The process exit status is 0 only when the run succeeded.
        exitProcess(if (core.run(if (native) ScreenshotLauncher::class.java else Launcher::class.java).wasSuccessful()) 0 else 1)
    }
}

@RunWith(AndroidJUnit4::class)
open class Launcher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    open val png = false
    private val app get() = RuntimeEnvironment.getApplication()
    private val answered = mutableSetOf<ShadowActivity.PermissionsRequest>()
    private val notificationsShown = mutableSetOf<Notification>()

    @Test
    fun start() {
        // The device has no active network, so osmdroid fetches no map tiles.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // An unset property gives no steps, so only the start screen is reported.
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        host(0, "start")
        steps.forEachIndexed { i, step ->
            val (verb, arg) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "type" -> arg.split('=', limit = 2).let { (label, text) -> node(label, field = true).performTextReplacement(text) }
                "click" -> node(arg).also { runCatching { it.performScrollTo() } }.performClick()
                "wait" -> repeat((arg.toDouble() * 10).toInt()) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    compose.waitForIdle()
                    host(null, null)
                }
                else -> error("unknown step $step")
            }
            host(i + 1, step)
        }
    }

    // The first node with exactly this text (a text field: its label), else the first that contains it.
    private fun node(text: String, field: Boolean = false): SemanticsNodeInteraction {
        fun matcher(substring: Boolean) = hasText(text, substring).let { if (field) it and hasSetTextAction() else it }
        // An exact text match is preferred. Only when no node matches exactly is a substring match
        // used.
        return compose.onAllNodes(matcher(compose.onAllNodes(matcher(false)).fetchSemanticsNodes().isEmpty())).onFirst()
    }

    /** The system's part after a step; with a step number, the screen too. */
    private fun host(number: Int?, step: String?) {
        // Only the newest permission request is checked, and the answered set lets it be granted
        // just once. The zero-filled results array stands for PERMISSION_GRANTED for each
        // permission.
        compose.activityRule.scenario.onActivity { activity ->
            shadowOf(activity).lastRequestedPermission?.takeIf { answered.add(it) }?.let { request ->
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                println("permissions granted: ${request.requestedPermissions.joinToString()}")
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
        }
        // Drains the started-service queue, building, creating and starting each service so that
        // its notifications exist.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
            println("service started: ${intent.component!!.shortClassName}")
        }
        // The fix is sent only on numbered steps, and only when the property parses to exactly two
        // numbers.
        if (number != null) System.getProperty("gps").orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }?.let { (lat, lng) ->
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
            })
        }
        compose.waitForIdle()
        // The set filter prints each notification the first time it is seen.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { notificationsShown.add(it) }.forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        if (number == null) return
        println("== $number. $step")
        println(texts(compose.onRoot().fetchSemanticsNode()).joinToString("\n") { "  $it" })
        if (!png) return
        // Files are named by step number with two digits, such as 03.png.
        val out = File("target/start/%02d.png".format(number)).absoluteFile.apply { parentFile.mkdirs() }
        compose.activityRule.scenario.onActivity { a -> a.window.decorView.rootView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, out.outputStream()) }
        println("  (screen: $out)")
    }

    /**
     * Walks the semantics tree depth-first. For each node it joins the shown text and the
     * bracketed field text, adds selected and disabled flags, and drops nodes that end up empty.
     */
    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        val own = listOfNotNull(c.getOrNull(SemanticsProperties.Text)?.joinToString(" "), c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" })
            .joinToString(" ") + (if (c.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else "") +
            (if (SemanticsProperties.Disabled in c) " (disabled)" else "")
        return listOf(own.trim()).filter { it.isNotEmpty() } + node.children.flatMap(::texts)
    }
}

/**
 * Native graphics mode lets the decor view be drawn to a bitmap. The subclass only switches
 * screenshots on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotLauncher : Launcher() {
    override val png = true
}
