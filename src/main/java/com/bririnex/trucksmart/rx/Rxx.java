/*
 * App-wide message bus over one static PublishSubject. publish delivers any object to every
 * current subscriber, later subscribers miss earlier messages, and disposing the returned
 * Disposable stops delivery.
 */
package com.bririnex.trucksmart.rx;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public final class Rxx {
    private Rxx() {}

    public static Disposable subscribe( Consumer<Object> f ) {
        return sSubject.subscribe( f );
    }

    public static void publish( Object msg ) {
        sSubject.onNext( msg );
    }

    private static PublishSubject<Object> sSubject = PublishSubject.create();
}
