/*
 * Forwards each location fix from LocationManager to considerLocation, passing the shared best-fix
 * reference and the Compose state that holds the current location; status and provider changes are
 * ignored.
 */
package com.solvovio.chofer

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class DriverLocationListener(
    private val best: Ref.ObjectRef<Location>,
    private val current: MutableState<Location?>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        considerLocation(best, current, location)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit
}
