/*
 * Each time the observed owner reaches STARTED, onStart calls onProcessCameForeground, the one
 * method a subclass must implement. Every other callback just calls the DefaultLifecycleObserver
 * default.
 */
package com.landalin.adverts

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

abstract class DefaultProcessLifecycleObserver : DefaultLifecycleObserver {
    abstract fun onProcessCameForeground()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // There is no super call here; the default onStart does nothing anyway.
        onProcessCameForeground()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
}
