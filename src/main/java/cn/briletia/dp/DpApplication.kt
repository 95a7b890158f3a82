/*
 * Process entry point that, after the platform's own setup, hands itself to a fresh
 * AppInitializer.
 */
package cn.briletia.dp

import android.app.Application

/**
 * The app's start: runs the common library's initialization for this process.
 */
class DpApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppInitializer().init(this)
    }
}
