package com.elmedor.fylofilemanager

import android.app.Application
import unnamed.AppContainer

/** The app object: holds the one container that activities, services and composables read. */
class FyloApplication : Application() {
    val appContainer: AppContainer by lazy { AppContainer(this) }

    /** The name services and the share sheet use for the same container. */
    val component: AppContainer get() = appContainer
}
