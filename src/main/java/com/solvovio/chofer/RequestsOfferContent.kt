/*
 * Renders the body of a trip request for a driver: a header whose tint and wording depend on the
 * trip type, a route map and pickup/destination rows read from the trip JSON, an optional distance
 * line, and pricing controls. When the client's offer is positive, an accept button passes the
 * request id to onAcceptOffer. In every case a price field edits the caller's price state, and the
 * send button passes the parsed price and the id to onQuote. Callers must supply non-null from and
 * to, and a non-null cargoCategory for "carga" trips.
 */
package com.solvovio.chofer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale

/**
 * price is a MutableState held by the caller, so typed text survives recomposition and the caller
 * can read or reset it; id is only handed back through the two callbacks.
 */
class RequestsOfferContent(
    private val type: String,
    private val trip: JSONObject,
    private val from: String?,
    private val to: String?,
    private val offer: Double,
    private val onAcceptOffer: (Int) -> Unit,
    private val id: Int,
    private val price: MutableState<String>,
    private val onQuote: (Int, Double) -> Unit,
    private val cargoCategory: String?,
    private val count: Int,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    end = 15.dp,
                    bottom = 16.dp
                ), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(
                color = Color(0xFFE9EDF2)
            )
            // Cargo trips and every other type get different header tints; the same "carga" test
            // also picks the label below.
            val headerColor: Color = if (type == "carga") {
                Color(0xFFFFF4E5)
            } else {
                Color(0xFFEAF8F1)
            }
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = headerColor
            ) {
                // count 1 uses the singular phrase and any other count, including 0, the plural,
                // e.g. 4 gives "Viaje para 4 pasajeros"; for "carga" a null cargoCategory throws
                // at !!.
                val label: String = if (type == "carga") {
                    "📦 " + cargoCategoryLabel(cargoCategory!!)
                } else if (count == 1) {
                    "👤 Viaje para 1 pasajero"
                } else {
                    "👥 Viaje para " + count + " pasajeros"
                }
                Text(
                    text = label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(11.dp),
                    fontWeight = FontWeight.Black
                )
            }
            // Coordinates are read with optDouble, which yields NaN for a missing key instead of
            // throwing.
            DriverTripRouteMap(
                trip.optString("ruta_json"),
                trip.optDouble("origen_lat"),
                trip.optDouble("origen_lng"),
                trip.optDouble("destino_lat"),
                trip.optDouble("destino_lng")
            )
            // from and to are asserted non-null here, so a request lacking either address throws
            // during composition.
            RouteRow(
                Icons.Default.MyLocation,
                "Recogida",
                from!!,
                Blue
            )
            RouteRow(Icons.Default.LocationOn, "Destino", to!!, Color(0xFFFF5B5B))
            // optInt gives 0 for a missing key, which hides the line; 12345 m shows as
            // "Aproximadamente 12.3 km", and Locale.US keeps a dot as decimal separator.
            if (trip.optInt("ruta_distancia_m") > 0) {
                val distanceLabel = String.format(
                    Locale.US,
                    "Aproximadamente %.1f km",
                    trip.optInt("ruta_distancia_m") / 1000.0
                )
                Text(
                    text = distanceLabel,
                    color = Muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            if (offer > 0.0) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFEAF8F1)
                ) {
                    // %.0f rounds to whole units, so an offer of 1499.6 shows as 1500 CUP.
                    Text(
                        text = String.format(Locale.US, "Oferta del cliente: %.0f CUP", offer),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        fontWeight = FontWeight.Bold
                    )
                }
                // Keyed on the callback and id, the same lambda instance is kept across
                // recompositions until either changes.
                val acceptClick = remember(onAcceptOffer, id) {
                    { onAcceptOffer(id) }
                }
                Button(
                    onClick = acceptClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Green)
                ) {
                    Text(text = "Aceptar oferta", fontWeight = FontWeight.Bold)
                }
            }
            // Only digits are kept, at most six of them
            val priceChange = remember(price) {
                { input: String ->
                    price.value = input.filter { it.isDigit() }.take(6)
                }
            }
            // The label reads "Contraoferta" when a client offer exists, otherwise "Tu precio";
            // input passes through priceChange, so a pasted "1,500" becomes "1500".
            OutlinedTextField(
                value = price.value,
                onValueChange = priceChange,
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(text = if (offer > 0.0) "Contraoferta" else "Tu precio")
                },
                leadingIcon = {
                    Text(text = "$")
                },
                suffix = {
                    Text(text = "CUP")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            val canQuote = price.value.toDoubleOrNull()?.let { it > 0.0 } ?: false
            // Keyed on the state object rather than its value, so the lambda reads price.value at
            // click time.
            val quoteClick = remember(price, onQuote, id) {
                {
                    // onQuote runs only when the text parses; the trailing Unit makes the lambda
                    // return Unit instead of the nullable result of let.
                    price.value.toDoubleOrNull()?.let { onQuote(id, it) }
                    Unit
                }
            }
            OutlinedButton(
                onClick = quoteClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = canQuote
            ) {
                Text(text = "Enviar precio")
            }
        }
    }
}
