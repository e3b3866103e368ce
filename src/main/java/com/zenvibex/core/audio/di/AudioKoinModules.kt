package com.zenvibex.core.audio.di

import com.zenvibex.core.audio.analysis.BpmAnalyzer
import com.zenvibex.core.audio.analysis.EnergyAnalyzer
import com.zenvibex.core.audio.medley.LyricRepository
import com.zenvibex.core.audio.medley.LyricTimestampParser
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.MedleyOrchestrator
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.medley.segmenter.PcmLoader
import com.zenvibex.desktop.AnalyzeTagsAction
import com.zenvibex.desktop.PreprocessRunner
import org.koin.dsl.module

/** 桌面端音频分析：解码、节拍与能量分析，以及预处理里的自动标注。 */
val desktopAudioKoinModule = module {
    single { PcmLoader() }
    single { BpmAnalyzer() }
    single { EnergyAnalyzer() }
    single { AnalyzeTagsAction(getKoin()) }
    single { PreprocessRunner(get()) }
}

/** 串烧引擎。 */
val medleyAudioKoinModule = module {
    single { MedleyPlayer() }
    single { MedleyOrchestrator(get(), get(), get()) }
    single { MedleyExporter() }
    single { LyricRepository() }
    single { LyricTimestampParser() }
    single { MedleyIO() }
}
