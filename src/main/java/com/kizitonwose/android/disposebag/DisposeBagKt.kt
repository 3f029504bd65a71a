@file:JvmName("DisposeBagKt")

package com.kizitonwose.android.disposebag

import io.reactivex.disposables.Disposable

/**
 * Disposes this Disposable when [bag] is disposed.
 */
fun Disposable.disposedBy(bag: DisposeBag) = bag.add(this)
