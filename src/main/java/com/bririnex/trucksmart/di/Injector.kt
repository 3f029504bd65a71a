/*
 * Holds one app-wide Dagger component in an enum singleton; getApplicationComponent returns null
 * until initializeAppComponent or the setter has run.
 */
package com.bririnex.trucksmart.di

import android.app.Application
import com.bririnex.trucksmart.di.component.AppComponent
import com.bririnex.trucksmart.di.component.DaggerAppComponent
import com.bririnex.trucksmart.di.module.CoreModule

enum class Injector{
    INSTANCE  ;

    private var applicationComponent: AppComponent? = null

    fun getApplicationComponent(): AppComponent? {
        return applicationComponent
    }

    fun setApplicationComponent(applicationComponent: AppComponent?) {
        this.applicationComponent = applicationComponent
    }

    /**
     * Each call builds a new component, but getInstance reuses the first CoreModule, so a later
     * Application argument has no effect.
     */
    fun initializeAppComponent(application: Application) {
        applicationComponent = DaggerAppComponent.builder().coreModule(CoreModule.getInstance(application)).build()
    }
}
