/*
 * One menu entry's title, subtitle, route and icon.
 */
package com.solvovio.chofer

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DriverMenuEntry(val title: String, val subtitle: String, val route: String, val icon: ImageVector)
