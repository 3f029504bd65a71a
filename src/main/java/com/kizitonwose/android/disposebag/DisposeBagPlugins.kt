package com.kizitonwose.android.disposebag

import androidx.lifecycle.Lifecycle

/**
 * Default parameters read this at call time, so a change affects only later calls.
 */
object DisposeBagPlugins {
    /**
     * The default [Lifecycle.Event] to dispose on when using
     * an utility such as [DisposeBag] or [disposedWith] without
     * passing a declared event parameter each time.
     */
    @JvmStatic
    var defaultLifecycleDisposeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
}
