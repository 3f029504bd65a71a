/*
 * Collects RxJava disposables and disposes them all at once when a lifecycle owner reaches a
 * chosen event. The event is pause, stop or destroy, and defaults to
 * DisposeBagPlugins.defaultLifecycleDisposeEvent. The constructor registers the bag as a lifecycle
 * observer. When the chosen event arrives, the bag unregisters itself and disposes its
 * CompositeDisposable, and anything added later is disposed immediately by that composite.
 */
package com.kizitonwose.android.disposebag

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

class DisposeBag : Disposable, DisposableContainer, DefaultLifecycleObserver {

    private val event: Lifecycle.Event
    private val lifecycle: Lifecycle
    /**
     * Created on first use, which is at latest the first add or the resources loop.
     */
    private val composite by lazy { CompositeDisposable() }

    @JvmOverloads
    constructor(
        owner: LifecycleOwner,
        event: Lifecycle.Event = DisposeBagPlugins.defaultLifecycleDisposeEvent
    ) {
        this.event = event
        this.lifecycle = owner.lifecycle
        // Registered in the constructor, so the bag follows the owner's lifecycle from creation.
        lifecycle.addObserver(this)
    }

    @JvmOverloads
    constructor(
        resources: Iterable<Disposable>,
        owner: LifecycleOwner,
        event: Lifecycle.Event = DisposeBagPlugins.defaultLifecycleDisposeEvent
    ) : this(owner, event) {
        // Runs after the primary constructor has already registered the observer.
        resources.forEach { composite.add(it) }
    }

    override fun isDisposed() = composite.isDisposed
    override fun dispose() {
        // Unregisters first, so later lifecycle callbacks no longer reach a bag that has already
        // been disposed; it can also be called by hand.
        lifecycle.removeObserver(this)
        composite.dispose()
    }

    override fun add(d: Disposable) = composite.add(d)
    override fun remove(d: Disposable) = composite.remove(d)
    override fun delete(d: Disposable) = composite.delete(d)

    override fun onPause(owner: LifecycleOwner) {
        // Only pause, stop and destroy are handled, so with any other event the bag is disposed
        // only by an explicit dispose call.
        if (event == Lifecycle.Event.ON_PAUSE) {
            dispose()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        if (event == Lifecycle.Event.ON_STOP) {
            dispose()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            dispose()
        }
    }
}
