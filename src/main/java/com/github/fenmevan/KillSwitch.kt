/*
 * Stores the application context statically for getContext(), which throws before onCreate runs,
 * then starts NetworkMonitor's network watcher.
 */
package com.github.fenmevan

import android.app.Application
import android.content.Context

class KillSwitch : Application() {
    companion object {
        private lateinit var context: Context

        fun getContext(): Context {
            return context
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        NetworkMonitor.startWatcher()
    }
}
