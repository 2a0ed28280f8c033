/*
 * A no-op cleanup result for disposable effects that registered nothing.
 */
package com.solvovio.chofer

import androidx.compose.runtime.DisposableEffectResult

internal class DriverLocationEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
