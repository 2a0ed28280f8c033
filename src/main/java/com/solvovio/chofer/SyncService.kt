/*
 * A foreground Android service that polls two server endpoints with the stored bearer token and
 * raises high-priority notifications when the answers change. onCreate creates the notification
 * channel, enters the foreground and posts the runner on the main looper. The runner calls poll
 * and reposts itself 7000 ms later until onDestroy removes it. poll only enqueues two OkHttp
 * calls, and their callbacks compare each answer with the last values under a lock on the service,
 * then store the new ones. A blank token stops the service.
 */
package com.solvovio.chofer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class SyncService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private val client = OkHttpClient()
  /**
   * Zero means no id has been seen yet; a notification fires only for a positive id that differs
   * from the stored one.
   */
  private var lastQuote = 0
  private var lastTrip = 0
  /**
   * Empty means no payment status has been seen yet, so the first status received never notifies.
   */
  private var lastPayment = ""

  override fun onCreate() {
    super.onCreate()
    createChannel()
    // Must follow createChannel, because on API 26+ the foreground notification needs its channel
    // to exist.
    startForeground(41, foregroundNotification())
    // The first poll runs at once on the main thread, which is fine because poll only enqueues
    // network calls.
    handler.post(runner)
  }

  /**
   * START_STICKY asks the system to recreate the service after killing it, and onCreate then
   * restarts polling.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
  override fun onBind(intent: Intent?): IBinder? = null
  override fun onDestroy() {
    // This stops further polls, but calls already enqueued can still deliver their callbacks.
    handler.removeCallbacks(runner)
    super.onDestroy()
  }

  // Polls the server every 7 seconds while the service runs
  private val runner = object : Runnable {
    override fun run() {
      poll()
      handler.postDelayed(this, 7000)
    }
  }

  private fun prefs() = getSharedPreferences("solvovio", MODE_PRIVATE)

  private fun poll() {
    val token = prefs().getString("token", "").orEmpty()
    if (token.isBlank()) {
      stopSelf()
      return
    }
    val req = Request.Builder()
      .url(Api.BASE + "novedades_chofer.php")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).enqueue(object : Callback {
      // Errors are dropped; the runner reposts regardless, so the next tick tries again.
      override fun onFailure(call: Call, e: IOException) {}
      override fun onResponse(call: Call, response: Response) {
        // Polls can answer at once on OkHttp's threads; one answer at a time checks and sets the last values.
        synchronized(this@SyncService) { response.use {
          val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull() ?: return
          if (!json.optBoolean("ok")) return
          val quotes = json.optJSONArray("nuevas_solicitudes")
          // Only the first entry's id is compared. With [{id:12},{id:9}] and lastQuote 9, it
          // notifies and stores 12. An empty list gives 0, so the same id reappearing later
          // notifies again.
          val firstQuote = if (quotes != null && quotes.length() > 0) quotes.getJSONObject(0).optInt("id") else 0
          if (firstQuote > 0 && firstQuote != lastQuote) {
            notifyUser("Nueva consulta de precio", "Un pasajero quiere saber cuánto cuesta su viaje.")
          }
          lastQuote = firstQuote
          val trip = json.optJSONObject("viaje_activo")
          // A missing "viaje_activo" object gives 0, which clears lastTrip.
          val activeTrip = trip?.optInt("id") ?: 0
          if (activeTrip > 0 && activeTrip != lastTrip) {
            notifyUser("¡Viaje confirmado!", "El pasajero aceptó tu precio. Abre SolvoVio para ver el viaje.")
          }
          lastTrip = activeTrip
        } }
      }
    })

    val payReq = Request.Builder()
      .url(Api.BASE + "estado_pago.php")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(payReq).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {}
      override fun onResponse(call: Call, response: Response) {
        synchronized(this@SyncService) { response.use {
          val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull() ?: return
          // A missing "pago" object returns before the assignment, so lastPayment keeps its old
          // value.
          val pago = json.optJSONObject("pago") ?: return
          val status = pago.optString("estado")
          // Only notify on a change after the first known status
          if (lastPayment.isNotBlank() && status != lastPayment) {
            if (status == "aprobado") {
              notifyUser("Suscripción activada", "Tu pago fue aprobado. Ya puedes trabajar con tu nuevo plan.")
            } else if (status == "rechazado") {
              notifyUser("Pago no aprobado", "Revisa tu comprobante y vuelve a enviarlo.")
            }
          }
          // For example, "" to "pendiente" is silent, then "pendiente" to "aprobado" notifies. An
          // empty "estado" makes the next status count as the first again.
          lastPayment = status
        } }
      }
    })
  }

  private fun createChannel() {
    // Notification channels exist only from API 26; earlier versions rely on the builder
    // priorities instead.
    if (Build.VERSION.SDK_INT >= 26) {
      val channel = NotificationChannel("solvovio_driver", "SolvoVio Chofer", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "Consultas de precio, viajes y suscripción"
        enableVibration(true)
      }
      val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      nm.createNotificationChannel(channel)
    }
  }

  private fun pendingIntent(): PendingIntent {
    val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
    // that opens MainActivity.
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun foregroundNotification(): Notification =
    NotificationCompat.Builder(this, "solvovio_driver")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("SolvoVio Chofer activo")
      .setContentText("Recibirás avisos de consultas y viajes")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(pendingIntent())
      .build()

  private fun notifyUser(title: String, body: String) {
    val notification = NotificationCompat.Builder(this, "solvovio_driver")
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setContentIntent(pendingIntent())
      .build()
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The id is the current millis modulo 100000, so ids repeat every 100 seconds, and two
    // notifications in the same millisecond replace each other.
    nm.notify((System.currentTimeMillis() % 100000).toInt(), notification)
  }
}
