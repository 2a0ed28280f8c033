/*
 * Places trip endpoints on an osmdroid map, either as pin icons scaled from drawable resources or
 * as small blue dots drawn into bitmaps. Both paths only append Marker overlays to the map and
 * leave clearing and redrawing to the caller.
 */
package com.solvovio.chofer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Renders the resource into a bitmap 44 dp wide that keeps its aspect ratio; at density 2 a 24x32
 * source becomes 88x117 px. Returns null when the resource cannot be loaded.
 */
private fun generatedMarkerDrawable(map: MapView, drawableId: Int): Drawable? {
    val source = ContextCompat.getDrawable(map.context, drawableId) ?: return null
    val density = map.context.resources.displayMetrics.density
    val targetWidth = (44 * density).toInt()
    // coerceAtLeast stops a zero or negative intrinsic width from dividing by zero.
    val aspect = source.intrinsicHeight.toFloat() / source.intrinsicWidth.coerceAtLeast(1)
    val targetHeight = (targetWidth * aspect).toInt()
    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    source.setBounds(0, 0, targetWidth, targetHeight)
    source.draw(canvas)
    return BitmapDrawable(map.context.resources, bitmap)
}

fun addTripMarkers(map: MapView, origin: GeoPoint, destination: GeoPoint) {
    map.overlays.add(Marker(map).apply {
        position = origin
        // A bottom-centre anchor puts the tip of the pin on the point.
        setAnchor(0.5f, 1f)
        title = "Inicio"
        subDescription = "Ubicación de recogida"
        icon = generatedMarkerDrawable(map, R.drawable.marker_inicio)
    })
    map.overlays.add(Marker(map).apply {
        position = destination
        setAnchor(0.5f, 1f)
        title = "Fin"
        subDescription = "Destino"
        icon = generatedMarkerDrawable(map, R.drawable.marker_fin)
    })
}

/** Plain blue endpoint dots instead of marker pins. */
fun addRouteEndpointDots(map: MapView, start: GeoPoint, end: GeoPoint) {
    // 10 dp but never under 10 px, so at density 0.75 the dot stays 10 px rather than 7.
    val sizePx = (10 * map.context.resources.displayMetrics.density).toInt().coerceAtLeast(10)
    for (p in listOf(start, end)) {
        map.overlays.add(Marker(map).apply {
            position = p
            setAnchor(0.5f, 0.5f)
            icon = endpointDotIcon(sizePx, map)
            setOnMarkerClickListener { _, _ -> true } // consume taps so no info window opens
        })
    }
}

private fun endpointDotIcon(sizePx: Int, map: MapView): Drawable {
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(22, 135, 255) }
    // A radius of 0.38 of the side leaves a margin inside the bitmap; a 20 px bitmap gets a 7.6 px
    // radius.
    c.drawCircle(sizePx / 2f, sizePx / 2f, sizePx * 0.38f, paint)
    return BitmapDrawable(map.context.resources, bmp)
}
