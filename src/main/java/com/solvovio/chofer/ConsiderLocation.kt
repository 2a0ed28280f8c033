package com.solvovio.chofer

import android.location.Location
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * A fix becomes the best and the current location when there is no best yet, when it is at least
 * as accurate as the best, or when the best is more than two minutes older; otherwise both stay.
 */
internal fun considerLocation(best: Ref.ObjectRef<Location>, current: MutableState<Location?>, location: Location) {
    val old: Location? = best.element
    if (old == null || location.accuracy <= old.accuracy || location.time - old.time > 2 * 60 * 1000) {
        best.element = location
        current.value = location
    }
}
