package com.zenvibex.audio.practice

import java.io.File

/** 学唱成绩与成品的存放处（~/.zenvibex/practice）。 */
class PracticeScoreStore {
    companion object {
        fun defaultDir(): File = File(System.getProperty("user.home"), ".zenvibex/practice")
    }
}
