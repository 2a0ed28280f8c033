/*
 * Draws the quote card for one trip request. It shows a summary line, a route map, pickup and
 * destination rows and an optional distance line, all read from the trip JSON, then a price field
 * and a send button. The price text lives in a caller-owned MutableState, so edits survive
 * recomposition and are read back on send. onQuote receives the request id and the parsed price.
 */
package com.solvovio.chofer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

private class RequestsScreenContent(
    private val type: String,
    private val trip: JSONObject,
    private val from: String?,
    private val to: String?,
    private val price: MutableState<String>,
    private val onQuote: (Int, Double) -> Unit,
    private val id: Int,
    private val cargoCategory: String,
    private val count: Int
) {

    @Composable
    fun invoke(
        visibilityScope: AnimatedVisibilityScope
    ) {
        Column( Modifier.fillMaxWidth().padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            HorizontalDivider(color = Color(0xFFE9EDF2))
            // Blank parts, such as an empty category label, are dropped before joining. A count of
            // 1 gives "1 pasajero" and a count of 2 gives "2 pasajeros". Cargo trips get an orange
            // tint and all others get a green one.
            Surface(Modifier, shape = RoundedCornerShape(14.dp), color = if (type=="carga") Color(0xFFFFF4E5) else Color(0xFFEAF8F1)) { Box(Modifier.padding(11.dp)) { Text(listOf(if(type=="carga")"Flete cargado" else "Pasajero", cargoCategoryLabel(cargoCategory), "$count pasajero${if(count==1)""else "s"}").filter{it.isNotBlank()}.joinToString(" - "), color=Ink, fontWeight=FontWeight.ExtraBold, fontSize=12.sp) } }
            // optDouble yields NaN for a missing coordinate key.
            DriverTripRouteMap(trip.optString("ruta_json"), trip.optDouble("origen_lat"), trip.optDouble("origen_lng"), trip.optDouble("destino_lat"), trip.optDouble("destino_lng"))
            // The !! throws if from or to is null, so callers must supply both.
            RouteRow(Icons.Default.MyLocation, "Recogida", from!!, Blue)
            RouteRow(Icons.Default.LocationOn, "Destino", to!!, Color(0xFFFF6B5B))
            // The distance is stored in metres, so 12345 shows as "Aproximadamente 12.3 km".
            // Locale.US keeps the decimal point independent of the device locale.
            if (trip.optInt("ruta_distancia_m") > 0) Text("Aproximadamente %.1f km".format(Locale.US, trip.optInt("ruta_distancia_m") / 1000.0), color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Input is reduced to digits and capped at six characters, so "1,500a" becomes "1500"
            // and no decimal or negative price can be typed.
            OutlinedTextField(value=price.value, onValueChange={price.value=it.filter(Char::isDigit).take(6)}, modifier=Modifier.fillMaxWidth(), label={ Text("Precio") }, leadingIcon={ Icon(Icons.Default.AttachMoney, contentDescription = null) }, suffix={ Text("CUP") }, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number), singleLine=true)
            // The price is parsed on each recomposition, and the button is enabled only for a
            // positive number. An empty field or "0" disables it.
            val quote = price.value.toDoubleOrNull()
            // The click re-parses the state instead of using quote, so it sends the value in the
            // field at click time.
            Button(onClick={ price.value.toDoubleOrNull()?.let{onQuote(id,it)} }, enabled=quote!=null && quote>0, modifier=Modifier.fillMaxWidth().height(52.dp), colors=ButtonDefaults.buttonColors(containerColor=Blue)) { Text("Enviar precio" , fontWeight=FontWeight.ExtraBold) }
        }
    }
}
