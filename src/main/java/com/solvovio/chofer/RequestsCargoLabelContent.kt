/*
 * Builds a bold, full-width header line for a trip request: for type "carga" it shows the label
 * from cargoCategoryLabel, otherwise a passenger phrase chosen by count.
 */
package com.solvovio.chofer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class RequestsCargoLabelContent(
    private val type: String,
    private val cargoCategory: String?,
    private val count: Int,
) {
    @Composable
    operator fun invoke() {
        // For "carga" a null cargoCategory throws at !!; count 1 takes the singular phrase and any
        // other count the plural, e.g. 3 gives "Viaje para 3 pasajeros".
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
}
