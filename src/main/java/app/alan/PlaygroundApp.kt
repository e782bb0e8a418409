package app.alan

import android.app.Application

import com.valratro.alansdk.Alan
import com.valratro.alansdk.logging.AlanLogger

import timber.log.Timber

class PlaygroundApp : Application() {
    override fun onCreate() {
        super.onCreate()

        Timber.plant(Timber.DebugTree())

        AlanLogger.LOG_2_FILE = true

        Alan.PLATFORM_SUFFIX = "alanplayground"
    }

    override fun onTerminate() {
        AlanLogger.onDestroy()
        super.onTerminate()
    }

    companion object {
        /**
         * Retrofit rejects a base URL without a trailing "/", so keep the slash. The system
         * property playground.endpoint points it elsewhere, e.g. at a studio on this machine.
         */
        val ENDPOINT: String
            get() = System.getProperty("playground.endpoint", "https://studio.alan.app/")
    }
}
