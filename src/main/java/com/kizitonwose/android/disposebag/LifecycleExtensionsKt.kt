/*
 * Ties one Disposable to a lifecycle owner without using a bag. An anonymous observer is added to
 * the owner's lifecycle. When the owner reaches the chosen pause, stop or destroy event, the
 * observer unregisters itself and then disposes the receiver. Any other event leaves the receiver
 * undisposed.
 */
@file:JvmName("LifecycleExtensionsKt")

package com.kizitonwose.android.disposebag

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.Disposable

/**
 * Disposes this Disposable when [owner] reaches the specified [event].
 */
fun Disposable.disposedWith(
    owner: LifecycleOwner,
    event: Lifecycle.Event = DisposeBagPlugins.defaultLifecycleDisposeEvent
) {
    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {

        // Here this is the anonymous observer, while this@disposedWith is the Disposable being
        // bound; removing the observer first keeps it from staying attached after disposal.
        fun removeObserverAndDispose(owner: LifecycleOwner) {
            owner.lifecycle.removeObserver(this)
            this@disposedWith.dispose()
        }

        override fun onPause(owner: LifecycleOwner) {
            if (event == Lifecycle.Event.ON_PAUSE) removeObserverAndDispose(owner)
        }

        override fun onStop(owner: LifecycleOwner) {
            if (event == Lifecycle.Event.ON_STOP) removeObserverAndDispose(owner)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            if (event == Lifecycle.Event.ON_DESTROY) removeObserverAndDispose(owner)
        }
    })
}
