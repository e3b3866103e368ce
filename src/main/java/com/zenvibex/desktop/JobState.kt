/*
 * Album-level phases of a generation job: generating, concatenating, done or failed.
 */
package com.zenvibex.desktop

/**
 * 专辑级生成状态。
 */
enum class JobState {
    GENERATING,

    CONCATENATING,

    DONE,

    FAILED,
}
