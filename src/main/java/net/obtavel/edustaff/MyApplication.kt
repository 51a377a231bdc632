/*
 * Application subclass that keeps the application context in a companion property and sets
 * Calligraphy's default font when the process starts.
 */
package net.obtavel.edustaff

import android.app.Application
import android.content.Context
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // `appContext` is null until this line runs. Only this class can assign it, because the
        // setter is private.
        appContext = this.applicationContext
        // calligraphy initializing
        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/RobotoRegular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )
    }

    companion object {
        var appContext: Context? = null
            private set
    }
}
