/*
 * Draws one row of a driver menu: a rounded icon tile, the entry's title and subtitle, then a
 * trailing marker. The single selected flag drives every style choice together: a blue gradient
 * tile, white icon and Blue title when chosen, or a pale tile, grey icon and Ink title otherwise.
 * It also swaps the trailing chevron for a small dot.
 */
package com.solvovio.chofer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PremiumDriverMenuItemContent(selected: Boolean, entry: DriverMenuEntry) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip comes before background so the gradient fills only the 14 dp rounded shape;
        // reversing the order would paint square corners.
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (selected) Brush.linearGradient(listOf(Color(0xFF0B65C2), Color(0xFF1687FF)))
                    else Brush.linearGradient(listOf(Color.White, Color(0xFFF0F4F9)))
                ),
            Alignment.Center
        ) {
            // contentDescription is null, so screen readers get only the title and subtitle text,
            // and the tint flips to stay readable on either gradient.
            Icon(
                entry.icon,
                contentDescription = null,
                tint = if (selected) Color.White else Color(0xFF54657A)
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all width left after the 44 dp tile, 12 dp spacer and trailing
        // icon, which pushes the marker to the right edge.
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = if (selected) Blue else Ink, fontWeight = FontWeight.Bold)
            Text(entry.subtitle, color = Muted, fontSize = 11.sp)
        }
        // The selected row gets an 8 dp Blue dot, and every other row gets a 20 dp grey chevron.
        if (selected) {
            Icon(
                Icons.Default.Circle,
                contentDescription = null,
                tint = Blue,
                modifier = Modifier.size(8.dp)
            )
        } else {
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                tint = Color(0xFF9AA8B9),
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
