/*
 * The driver app's single activity and its Compose screens: sign-in, then a menu that switches
 * between the requests list and the plans list. The activity reads a saved token at start and
 * starts the sync service when one exists. It also asks for location and notification permissions
 * and counts each answer in a state that MainScreen keys its permission check on. SignIn stores a
 * new token, starts sync and flips the screen. MainScreen owns the location listener and the
 * selected route. RequestsScreen and PlansScreen each load their data through Api once on entry
 * and reload after each action.
 */
package com.solvovio.chofer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** Sign-in, then the driver's menu with the trip requests and the plans. */
class MainActivity : ComponentActivity() {
    // Counts permission answers, so that a grant re-runs the location effect.
    private val permissionAnswers = mutableIntStateOf(0)
    /**
     * Registered as a field because activity-result launchers must exist before the activity
     * reaches STARTED. Every answer bumps the counter, whether or not anything was granted.
     */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionAnswers.intValue++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved non-blank token skips sign-in and starts sync before any UI is shown.
        val prefs = getSharedPreferences("solvovio", MODE_PRIVATE)
        Api.token = prefs.getString("token", "").orEmpty()
        if (Api.token.isNotBlank()) startSync()
        // POST_NOTIFICATIONS is only a runtime permission from API 33 on, so below that
        // listOfNotNull drops it and only the two location permissions are asked.
        askPermissions.launch(listOfNotNull(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null).toTypedArray())
        // signedIn is seeded from the token once. After that, only the SignIn callback changes it.
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Blue)) {
                var signedIn by remember { mutableStateOf(Api.token.isNotBlank()) }
                Surface(Modifier.fillMaxSize(), color = Color(0xFFF5F7FA)) {
                    // Reading the counter here makes MainScreen recompose with the new value after
                    // each permission answer.
                    if (signedIn) MainScreen(permissionAnswers.intValue)
                    else SignIn { token ->
                        Api.token = token
                        // Api.token is set first, so MainScreen's first authenticated load already
                        // carries it. apply() saves the token in the background, and the in-memory
                        // value serves this session.
                        prefs.edit().putString("token", token).apply()
                        startSync()
                        signedIn = true
                    }
                }
            }
        }
    }

    /**
     * ContextCompat starts it as a foreground service where the platform requires that, and as a
     * plain service on older versions.
     */
    private fun startSync() {
        ContextCompat.startForegroundService(this, Intent(this, SyncService::class.java))
    }
}

/**
 * The sign-in form. It posts phone and password and hands a token to onToken only when the reply
 * has ok true and a non-blank token.
 */
@Composable
private fun SignIn(onToken: (String) -> Unit) {
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Image(painterResource(R.drawable.solvovio_app_mark), contentDescription = null)
        Text(stringResource(R.string.app_name), color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
        // Phone keyboard only. The field still accepts any text, and blank input just keeps the
        // button disabled.
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Teléfono") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // error holds the reply's "error" text. Api fills that text for HTTP failures such as 401,
        // and an empty text shows nothing.
        if (error.isNotBlank()) Text(error, color = Color(0xFFD32F2F))
        Button(
            onClick = {
                Api.post("login_chofer.php", JSONObject().put("telefono", phone).put("password", password)) {
                    // A reply with ok true but no token takes the else branch, which sets error to
                    // an empty string, so no text appears.
                    if (it.optBoolean("ok") && it.optString("token").isNotBlank()) onToken(it.getString("token")) else error = it.optString("error")
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = phone.isNotBlank() && password.isNotBlank()
        ) { Text("Ingresar") }
    }
}

/**
 * The signed-in screen. It shows two selectable menu entries, listens for location while the fine
 * permission is granted, and renders the requests or plans screen below.
 */
@Composable
private fun MainScreen(permissionAnswers: Int) {
    val entries = remember {
        listOf(
            DriverMenuEntry("Solicitudes", "Consultas de precio y viaje activo", "solicitudes", Icons.Default.DirectionsCar),
            DriverMenuEntry("Planes", "Tu suscripción", "planes", Icons.Default.WorkspacePremium)
        )
    }
    // Starts on "solicitudes". Any value other than "planes" shows the requests screen.
    var route by remember { mutableStateOf("solicitudes") }
    val context = LocalContext.current
    // best is a plain holder, not Compose state, so replacing it never recomposes. Only current
    // drives the UI, and considerLocation sets both together.
    val best = remember { Ref.ObjectRef<Location>() }
    val current = remember { mutableStateOf<Location?>(null) }
    // Only the fine permission is checked, and only again when the answer counter changes. A
    // coarse-only grant counts as not permitted.
    val permitted = remember(permissionAnswers) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    // Keyed on permitted, so a new grant disposes the old effect and registers listeners. Without
    // permission no listener is registered.
    DisposableEffect(permitted) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!permitted) DriverLocationEmptyDisposable() else {
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            // Last known fixes from both providers go through the same best-fix rule, so a
            // position can appear before the first live update.
            providers.forEach { provider -> manager.getLastKnownLocation(provider)?.let { considerLocation(best, current, it) } }
            val listener = DriverLocationListener(best, current)
            // One listener serves both providers, with updates at most every 5000 ms, no minimum
            // distance and delivery on the main looper.
            providers.forEach { manager.requestLocationUpdates(it, 5000L, 0f, listener, Looper.getMainLooper()) }
            // The returned disposable runs when the effect leaves. After the activity is
            // destroyed, no update listeners remain.
            DriverLocationDisposable(this, manager, listener)
        }
    }
    // Locale.US keeps a dot as decimal separator. Five decimals turn 23.13302, -82.38304 into "Tu
    // ubicación: 23.13302, -82.38304".
    val where = current.value?.let { String.format(Locale.US, "Tu ubicación: %.5f, %.5f", it.latitude, it.longitude) }
        ?: if (permitted) "Buscando tu ubicación…" else "Activa tu ubicación"
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (entry in entries) {
            // selectable marks the entry whose route matches, and a click switches route. The card
            // content gets the same selected flag for its styling.
            Box(Modifier.selectable(entry.route == route) { route = entry.route }) { PremiumDriverMenuItemContent(entry.route == route, entry) }
        }
        // Each branch leaves composition when the route changes, so returning to a screen runs its
        // first load again.
        if (route == "planes") PlansScreen() else RequestsScreen(where)
    }
}

/**
 * Lists the driver's active trip and new requests from one "novedades" reply, and lets the driver
 * quote a price or accept the client's offer.
 */
@Composable
private fun RequestsScreen(where: String) {
    // Holds the whole last reply, error replies included. An empty object shows no trip and no
    // requests.
    var data by remember { mutableStateOf(JSONObject()) }
    var message by remember { mutableStateOf("") }
    // Sets message only when the reply has an error, so a message such as "Precio enviado"
    // survives the reload that follows it.
    fun load() = Api.get("novedades_chofer.php", auth = true) {
        data = it
        if (it.has("error")) message = it.optString("error")
    }
    // Builds the callback for an action. The callback shows the done text on ok, or the reply's
    // error otherwise, then reloads so the lists match the server.
    fun outcome(done: String) = { reply: JSONObject ->
        message = if (reply.optBoolean("ok")) done else reply.optString("error")
        load()
    }
    val onAcceptOffer = { id: Int -> Api.post("aceptar_oferta.php", JSONObject().put("solicitud_id", id), auth = true, cb = outcome("Oferta aceptada")) }
    val onQuote = { id: Int, price: Double ->
        Api.post("cotizar_solicitud.php", JSONObject().put("solicitud_id", id).put("precio", price), auth = true, cb = outcome("Precio enviado"))
    }
    // Loads once each time this screen enters composition. The button reloads on demand.
    LaunchedEffect(Unit) { load() }
    Text(where, color = Muted, fontWeight = FontWeight.Bold)
    OutlinedButton(onClick = { load() }) { Text("Actualizar") }
    if (message.isNotBlank()) Text(message, color = Ink, fontWeight = FontWeight.Bold)
    // A JSON null "viaje_activo" is not a JSONObject, so optJSONObject gives null and the card is
    // left out.
    data.optJSONObject("viaje_activo")?.let { trip ->
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Viaje activo", color = Green, fontSize = 18.sp, fontWeight = FontWeight.Black)
                // optDouble gives NaN for a missing coordinate, and the map receives whatever the
                // reply holds.
                DriverTripRouteMap(trip.optString("ruta_json"), trip.optDouble("origen_lat"), trip.optDouble("origen_lng"),
                    trip.optDouble("destino_lat"), trip.optDouble("destino_lng"))
                RouteRow(Icons.Default.MyLocation, "Recogida", trip.optString("origen"), Blue)
                RouteRow(Icons.Default.LocationOn, "Destino", trip.optString("destino"), Color(0xFFFF6B5B))
            }
        }
    }
    // A missing array counts as empty, so no requests are drawn.
    val requests = data.optJSONArray("nuevas_solicitudes") ?: JSONArray()
    for (i in 0 until requests.length()) {
        val trip = requests.getJSONObject(i)
        // Keyed by id, so each card's open flag and typed price stay with that request when the
        // list changes order or loses items.
        key(trip.optInt("id")) {
            var open by remember { mutableStateOf(false) }
            // Kept as a MutableState so the offer content can edit the price in place.
            val price = remember { mutableStateOf("") }
            val type = trip.optString("tipo")
            val category = trip.optString("categoria_carga")
            Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // A click toggles whether the offer details are expanded.
                Box(Modifier.clickable { open = !open }) { RequestsCargoLabelContent(type, category, trip.optInt("pasajeros"))() }
                AnimatedVisibility(open) {
                    // A missing "oferta" becomes 0.0, which leaves the accept-offer button out.
                    RequestsOfferContent(type, trip, trip.optString("origen"), trip.optString("destino"), trip.optDouble("oferta", 0.0),
                        onAcceptOffer, trip.optInt("id"), price, onQuote, category, trip.optInt("pasajeros"))(this)
                }
            }
        }
    }
}

/**
 * Lists the subscription plans and sends a payment for the chosen plan together with the receipt
 * text the driver typed.
 */
@Composable
private fun PlansScreen() {
    var plans by remember { mutableStateOf(listOf<Plan>()) }
    // One receipt field serves every plan card. Nothing clears it after a payment.
    var receipt by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        Api.get("planes.php", auth = true) { reply ->
            val list = reply.optJSONArray("planes") ?: JSONArray()
            // Missing "insignia" becomes "" and missing "destacado" becomes false, so such plans
            // get no badge and the light style.
            plans = (0 until list.length()).map { list.getJSONObject(it) }.map {
                Plan(it.optInt("id"), it.optString("nombre"), it.optString("descripcion"), it.optDouble("precio"), it.optInt("horas"),
                    it.optString("insignia"), it.optBoolean("destacado"))
            }
            if (reply.has("error")) message = reply.optString("error")
        }
    }
    OutlinedTextField(receipt, { receipt = it }, Modifier.fillMaxWidth(), label = { Text("Comprobante") }, singleLine = true)
    if (message.isNotBlank()) Text(message, color = Ink, fontWeight = FontWeight.Bold)
    for (plan in plans) {
        // Featured plans get a blue gradient with white text and a white button. The others get a
        // light gradient with dark text.
        val bg = if (plan.featured) listOf(Color(0xFF0B65C2), Blue) else listOf(Color.White, Color(0xFFF0F4F9))
        val ink = if (plan.featured) Color.White else Ink
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brush.linearGradient(bg))) {
            // The badge is drawn in the card's first colour, so it sits on a band of the other tone.
            if (plan.badge.isNotBlank()) Surface(color = if (plan.featured) Color.White else Ink) { PremiumPlanCardBadge(plan, bg) }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(plan.name, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text(plan.caption, color = ink)
                // %.0f rounds to whole units, so 800.0 shows "800 CUP" and 250.6 would show "251
                // CUP".
                Text(String.format(Locale.US, "%.0f CUP", plan.price), color = ink, fontWeight = FontWeight.Bold)
                Text("${plan.hours} horas", color = ink)
                // Disabled until a receipt is typed. The reply only sets the message and does not
                // reload the plans.
                Button(
                    onClick = {
                        Api.post("pagar_plan.php", JSONObject().put("plan_id", plan.id).put("comprobante", receipt), auth = true) {
                            message = if (it.optBoolean("ok")) "Pago enviado: pendiente de revisión" else it.optString("error")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = receipt.isNotBlank(),
                    colors = if (plan.featured) ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Blue) else ButtonDefaults.buttonColors()
                ) { Text("Elegir plan") }
            }
        }
    }
}
