package com.zenvibex.core.audio.medley.analysis

/** 串烧的叙事弧线：各段按能量排列的走向。 */
enum class NarrativeArc {
    /** 由低到高，结尾最燃。 */
    BUILD_UP,
    /** 低—高—低，高潮在中段。 */
    PEAK_MIDDLE,
    /** 高低交替。 */
    WAVE,
    /** 按速度相近衔接，起伏最小。 */
    STEADY,
}
