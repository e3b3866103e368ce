package com.zenvibex.desktop

/** 专辑内单首曲目的处理阶段。 */
enum class TrackStatus { PENDING, WAITING_PREPROCESS, CONVERTING, MIXED, FAILED }
