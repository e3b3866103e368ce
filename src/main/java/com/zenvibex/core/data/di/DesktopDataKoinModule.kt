package com.zenvibex.core.data.di

import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.core.data.repository.LibraryStore
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.data.repository.SongCleanupService
import org.koin.dsl.module

/** 桌面端数据层：三个仓库共用一个音乐库文件。 */
val desktopDataKoinModule = module {
    single { LibraryStore() }
    single { MusicRepository(get()) }
    single { AutoTagRepository(get()) }
    single { SongCleanupService(get()) }
}
