/*
 * Lets a Disposable file itself with RxBus under its subscriber.
 */
package com.bririnex.trucksmart.rx

import io.reactivex.disposables.Disposable

// extension function
fun Disposable.register(subscriber: Any) {
    RxBus.register(subscriber, this)
}
