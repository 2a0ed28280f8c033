/*
 * Draws one stop of a trip route in a row: a tinted icon, then the small muted label above the
 * bold place name. The active-trip card uses it for pickup and destination.
 */
package com.solvovio.chofer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One stop of a route: the tinted icon, a small muted label and the place. */
@Composable
fun RouteRow(icon: ImageVector, label: String, value: String, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = tint)
        // Keeps a fixed 10 dp gap between the icon and the texts.
        Spacer(Modifier.width(10.dp))
        Column {
            Text(label, color = Muted, fontSize = 11.sp)
            Text(value, color = Ink, fontWeight = FontWeight.Bold)
        }
    }
}
