/*
 * Supplies AppComponent's bindings: the Application as both Context and Application, the RxBus
 * object, and a FirebaseAnalytics instance tied to that application.
 */
package com.bririnex.trucksmart.di.module

import android.app.Application
import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.bririnex.trucksmart.rx.RxBus
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class CoreModule(val app: Application) {

    companion object {
        private var moduleInstance: CoreModule? = null

        /**
         * Returns the first module ever created; later calls ignore their argument, so the first
         * Application passed is kept for the process.
         */
        fun getInstance(application: Application): CoreModule {
            return moduleInstance ?: CoreModule(application).apply { moduleInstance = this }
        }
    }


    @Provides
    @Singleton
    fun provideContext(): Context {
        return app
    }


    @Provides
    @Singleton
    fun provideApplication(): Application {
        return app
    }


    /**
     * Always the shared RxBus, whether injected or reached directly.
     */
    @Provides
    @Singleton
    fun provideBus(): RxBus {
        return RxBus
    }


    @Provides
    @Singleton
    fun provideAnalytics(): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(app)
    }
}
