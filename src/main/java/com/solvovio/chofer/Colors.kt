/*
 * Brand colours for the driver app, shared by every screen.
 */
package com.solvovio.chofer

import androidx.compose.ui.graphics.Color

val Blue = Color(0xFF1687FF)
val Ink = Color(0xFF101318)
val Muted = Color(0xFF6B7A8C)
val Green = Color(0xFF1E9E55)
