package com.elmedor.fylofilemanager

import android.app.Application
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import unnamed.AppContainer

/** The app object: holds the one container that activities, services and composables read. */
class FyloApplication : Application() {
    val appContainer: AppContainer by lazy { AppContainer(this) }

    /** The name services and the share sheet use for the same container. */
    val component: AppContainer get() = appContainer

    override fun onCreate() {
        super.onCreate()
        // The PDF tools read pdfbox's fonts and glyph lists through this loader.
        PDFBoxResourceLoader.init(this)
    }
}
