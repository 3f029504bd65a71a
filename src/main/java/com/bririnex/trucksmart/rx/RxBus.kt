/*
 * Process-wide event bus where send pushes any object into one serialized PublishSubject and
 * observe filters that stream by type. Subscriptions registered per subscriber are grouped in a
 * CompositeDisposable, so unregister disposes them all at once.
 */
package com.bririnex.trucksmart.rx

import android.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object RxBus {

    private val TAG = javaClass.simpleName

    // lazy init disposableMap
    private val disposableMap by lazy { hashMapOf<Any, CompositeDisposable>() }

    /**
     * Serializing lets send be called from several threads; PublishSubject passes on only events
     * sent after a subscription starts.
     */
    val bus: Subject<Any> = PublishSubject.create<Any>()
        .toSerialized()

    // send event
    fun send(event: Any) {
        bus.onNext(event)
    }

    // get observable
    inline fun <reified T> observe(): Observable<T> {
        return bus.ofType(T::class.java)
    }

    fun <T> observe(eventClass: Class<T>): Observable<T> {
        return bus.ofType(eventClass)
    }

    fun unregister(subscriber: Any) {
        val disposable = disposableMap[subscriber]
        // Unregistering an unknown or already removed subscriber only logs a warning.
        if (disposable == null) {
            Log.w(TAG, "Trying to unregister disposable that wasn't registered")
        } else {
            disposable.apply {
                clear()
                dispose()
            }
            disposableMap.remove(subscriber)
            Log.e(TAG, "Unregister" + disposableMap.size)
        }
    }

    internal fun register(subscriber: Any, disposable: Disposable) {
        // Reuses the subscriber's existing CompositeDisposable, so repeated registrations
        // accumulate under one key.
        val compositeDisposable = disposableMap[subscriber] ?: CompositeDisposable()
        compositeDisposable.add(disposable)
        disposableMap[subscriber] = compositeDisposable
        Log.e(TAG, "Register" + disposableMap.size)
    }

}
