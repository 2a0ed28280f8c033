/*
 * Shows a plan's badge text as one bold, centered, full-width line, colored with the first entry
 * of bg.
 */
package com.solvovio.chofer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun PremiumPlanCardBadge(plan: Plan, bg: List<Color>) {
    Text(
        plan.badge,
        Modifier.fillMaxWidth().padding(11.dp),
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.Black,
        color = bg[0]
    )
}
