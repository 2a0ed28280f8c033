/*
 * Draws a trip's route on an osmdroid map embedded in Compose, between a "Recorrido" heading and
 * an OpenStreetMap attribution line. DriverTripRouteMap parses the route JSON once per string, and
 * on each view update it clears the overlays and redraws the route polyline and the endpoint
 * overlays. driverSafeViewport then centers and zooms the map on whatever points were drawn.
 */
package com.solvovio.chofer

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

// Centers the map on the bounding box of the points and picks a zoom level from its larger side.
private fun driverSafeViewport(map: MapView, points: List<GeoPoint>) {
    if (points.isEmpty()) return
    val north = points.maxOf { it.latitude }
    val south = points.minOf { it.latitude }
    val east = points.maxOf { it.longitude }
    val west = points.minOf { it.longitude }
    // Zoom follows the larger of the latitude and longitude extents, so a tall narrow route is
    // treated like a wide one; e.g. latitudes 19.430 to 19.440 give span 0.01, which falls in the
    // under-0.015 band and sets zoom 13.3.
    val span = maxOf(north - south, east - west)
    map.controller.setCenter(GeoPoint((north + south) / 2.0, (east + west) / 2.0))
    map.controller.setZoom(
        when {
            span < 0.004 -> 14.6
            span < 0.008 -> 14.0
            span < 0.015 -> 13.3
            span < 0.03 -> 12.5
            span < 0.06 -> 11.7
            else -> 10.8
        }
    )
}

/**
 * Expects route JSON as an array of [lng, lat] arrays; with no usable route it falls back to a
 * straight origin–destination line.
 */
@Composable
fun DriverTripRouteMap(
    routeJson: String?,
    originLat: Double,
    originLng: Double,
    destLat: Double,
    destLng: Double,
) {
    // If any coordinate is exactly 0.0, the composable returns before emitting anything, including
    // the heading and attribution.
    if (originLat == 0.0 || originLng == 0.0 || destLat == 0.0 || destLng == 0.0) return
    // Blank, null or unparseable JSON all become null here, and the result is recomputed only when
    // routeJson changes.
    val routePoints = remember(routeJson) { runCatching { if (routeJson.isNullOrBlank()) null else JSONArray(routeJson) }.getOrNull() }
    val origin = remember(originLat, originLng) { GeoPoint(originLat, originLng) }
    val destination = remember(destLat, destLng) { GeoPoint(destLat, destLng) }
    Text("Recorrido", color = Color(0xFF101318), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    AndroidView(
        factory = { context ->
            Configuration.getInstance().userAgentValue = "SolvoVioChofer/1.0 (+https://driver-app.example/)"
            MapView(context).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                onResume()
                minZoomLevel = 4.0
                maxZoomLevel = 20.0
            }
        },
        modifier = Modifier.fillMaxWidth().height(270.dp).clip(RoundedCornerShape(20.dp)),
        update = { map ->
            map.overlays.clear()
            // Route coordinates are stored as [lng, lat] pairs.
            val points = if (routePoints != null && routePoints.length() >= 2)
                (0 until routePoints.length()).mapNotNull { index ->
                    runCatching { routePoints.getJSONArray(index).let { GeoPoint(it.getDouble(1), it.getDouble(0)) } }.getOrNull()
                } else listOf(origin, destination)
            if (points.size > 1) map.overlays.add(Polyline().apply {
                setPoints(points)
                outlinePaint.strokeWidth = 10f
                outlinePaint.color = AndroidColor.rgb(22, 135, 255)
            })
            addRouteEndpointDots(map, origin, destination)
            addTripMarkers(map, origin, destination)
            driverSafeViewport(map, points.ifEmpty { listOf(origin, destination) })
            map.invalidate()
        },
    )
    // Attribution for the MAPNIK tiles set in the factory.
    Text("© OpenStreetMap contributors", color = Color.Gray, fontSize = 9.sp)
}
