/*
 * Serves as the cleanup result of a Compose disposable effect, unregistering its location listener
 * from the LocationManager when the effect leaves composition.
 */
package com.solvovio.chofer

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class DriverLocationDisposable(
    private val scope: DisposableEffectScope,
    private val manager: LocationManager,
    private val listener: LocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching discards any exception thrown by the removal.
        runCatching { manager.removeUpdates(listener) }
    }
}
