package net.taltavia.runtera

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager initializes itself from this on first use.
 */
class RunteraApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
