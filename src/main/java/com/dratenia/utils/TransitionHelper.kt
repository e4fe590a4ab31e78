/*
 * Animates the next layout changes in a view group, but only on Lollipop or newer.
 */
package com.dratenia.utils

import android.os.Build
import android.transition.TransitionManager
import android.view.ViewGroup

object TransitionHelper {

    fun beginDelayedTransition(viewGroup: ViewGroup) {
        // On older versions nothing happens, so the changes appear at once without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionManager.beginDelayedTransition(viewGroup)
        }
    }
}
