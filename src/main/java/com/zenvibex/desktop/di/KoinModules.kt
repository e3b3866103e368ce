/*
 * Declares the desktop app's Koin singletons and starts Koin with them. viewModelModule wires the
 * medley editor and list view models, a preferences DataStore and the settings store built on it.
 * storeModule adds TagAnalyzer and a serial Bootstrapper. Each single is built lazily on first
 * lookup.
 */
package com.zenvibex.desktop.di

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.di.medleyAudioKoinModule
import com.zenvibex.core.data.di.desktopDataKoinModule
import com.zenvibex.desktop.TagAnalyzer
import com.zenvibex.feature.medley.MedleyEditorViewModel
import com.zenvibex.feature.medley.MedleyListViewModel
import com.zenvibex.feature.medley.preferences.MedleyPreferencesStore
import com.zenvibex.feature.medley.preferences.PreferenceSettingsViewModel
import com.zenvibex.kit.appkit.boot.Bootstrapper
import com.zenvibex.kit.appkit.boot.SerialBootstrapper
import java.io.File
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

val viewModelModule = module {
    single {
        // Same folder as the list view model below, so edited and listed medleys share one place;
        // mkdirs runs on first resolution.
        val medleyDir = File(System.getProperty("user.home"), ".zenvibex/medleys")
        medleyDir.mkdirs()
        MedleyEditorViewModel(
            musicRepository = get(),
            orchestrator = get(),
            player = get(),
            exporter = get(),
            lyricRepository = get(),
            lyricTimestampParser = get(),
            providePreferenceData = { get<MedleyPreferencesStore>().current() },
            outputDir = { medleyDir.absolutePath },
            medleyIO = get(),
        )
    }
    single {
        val prefsDir = File(System.getProperty("user.home"), ".zenvibex")
        prefsDir.mkdirs()
        // DataStore is a singleton because only one instance should be active for a given file.
        PreferenceDataStoreFactory.create(
            produceFile = { File(prefsDir, "medley_preferences.preferences_pb") }
        )
    }
    single { MedleyPreferencesStore(get()) }
    single { PreferenceSettingsViewModel(get()) }
    single {
        val medleyDir = File(System.getProperty("user.home"), ".zenvibex/medleys")
        medleyDir.mkdirs()
        MedleyListViewModel(medleyDir.absolutePath, get())
    }
}

val storeModule = module {
    // All four arguments are resolved by type from the registered modules.
    single { TagAnalyzer(get(), get(), get(), get()) }
    single<Bootstrapper> { SerialBootstrapper() }
}

object KoinModules {
    /**
     * Koin's startKoin throws if a global Koin is already running, so this should be called once.
     */
    fun start(appDeclaration: KoinApplication.() -> Unit = {}) {
        startKoin {
            printLogger(Level.INFO)

            modules(desktopDataKoinModule, desktopAudioKoinModule, medleyAudioKoinModule, viewModelModule, storeModule)

            // Runs after the built-in modules are registered, letting callers add further
            // configuration.
            appDeclaration()
        }
    }
}
