package com.zenvibex.desktop.screens

import com.zenvibex.core.data.repository.AutoTagRepository

/** Bound reference to [AutoTagRepository.songIdForPath] of [repository]. */
internal fun songIdForPathRef(repository: AutoTagRepository) = repository::songIdForPath
