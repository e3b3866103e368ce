package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenvibex.audio.platform.LyricRecognitionProgress
import com.zenvibex.audio.platform.PitchTrack
import com.zenvibex.audio.practice.PracticeListenMode
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeStage
import com.zenvibex.audio.tag.Id3Tags
import com.zenvibex.desktop.PreprocessEntry

// Read and write helpers for the stage screen's Compose state cells.

private fun getFlag30(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning state.value makes every composable that read this cell recompose, so each setter here
 * is a write to the screen's UI state.
 */
private fun setFlag31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag33(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag36(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag37(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCount41(state: MutableState<Int>): Int = state.value

/**
 * Any Int is stored as given; no range check is made, so a negative or oversized count reaches
 * readers unchanged.
 */
private fun setCount42(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getFlag44(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag45(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag47(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag48(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag50(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getText53(state: MutableState<String>): String = state.value

private fun setText54(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getText56(state: MutableState<String>): String = state.value

private fun setText57(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getLyricResult62(state: MutableState<com.zenvibex.audio.lyric.LyricResult>): com.zenvibex.audio.lyric.LyricResult = state.value

private fun setLyricResult63(state: MutableState<com.zenvibex.audio.lyric.LyricResult>, value: com.zenvibex.audio.lyric.LyricResult) {
    state.value = value
}

private fun getWordLines65(state: MutableState<List<com.zenvibex.audio.lyric.WordLine>>): List<com.zenvibex.audio.lyric.WordLine> = state.value

private fun setWordLines66(state: MutableState<List<com.zenvibex.audio.lyric.WordLine>>, value: List<com.zenvibex.audio.lyric.WordLine>) {
    state.value = value
}

private fun getPitchTrack68(state: MutableState<PitchTrack?>): PitchTrack? = state.value

/**
 * Passing null is allowed and clears the pitch track; getPitchTrack68 then returns null.
 */
private fun setPitchTrack69(state: MutableState<PitchTrack?>, value: PitchTrack?) {
    state.value = value
}

/**
 * This takes a read-only State, so this file can only read the recognition progress and has no
 * setter for it.
 */
private fun getRecognitionProgress71(state: State<LyricRecognitionProgress?>): LyricRecognitionProgress? = state.value

private fun getFlag73(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag74(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag76(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag77(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getTags80(state: MutableState<Id3Tags?>): Id3Tags? = state.value

/**
 * Null is accepted and stored, so readers of getTags80 must handle a missing tag set.
 */
private fun setTags81(state: MutableState<Id3Tags?>, value: Id3Tags?) {
    state.value = value
}

private fun getFlag83(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag84(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getVolume86(state: MutableState<Float>): Float = state.value

/**
 * Volume is stored unclamped; any limit on its range has to be applied before this call.
 */
private fun setVolume87(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getVolume89(state: MutableState<Float>): Float = state.value

private fun setVolume90(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getVolume92(state: MutableState<Float>): Float = state.value

private fun setVolume93(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getVolume95(state: MutableState<Float>): Float = state.value

private fun setVolume96(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getVolume98(state: MutableState<Float>): Float = state.value

private fun setVolume99(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getText101(state: MutableState<String>): String = state.value

private fun setText102(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getText104(state: MutableState<String>): String = state.value

private fun setText105(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getText107(state: MutableState<String>): String = state.value

private fun setText108(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getIndex110(state: PlaylistWindowState): Int = state.currentIndex

/**
 * currentIndex is written directly with no bounds check, so the caller must keep it valid for
 * whatever it indexes.
 */
private fun setIndex111(state: PlaylistWindowState, value: Int) {
    state.currentIndex = value
}

private fun getFlag113(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag114(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag116(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag117(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getText119(state: MutableState<String>): String = state.value

private fun setText120(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The map is read through a read-only State, so entries can't be changed through this file.
 */
private fun getEntries121(state: State<Map<String, PreprocessEntry>>): Map<String, PreprocessEntry> = state.value

private fun getFlag128(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag129(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSentences131(state: MutableState<List<PracticeSentence>>): List<PracticeSentence> = state.value

private fun setSentences132(state: MutableState<List<PracticeSentence>>, value: List<PracticeSentence>) {
    state.value = value
}

private fun getFlag137(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag138(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFlag144(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag145(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The getters from here on take read-only State, so stage, position, flag, sentence and listen
 * mode can only be read here.
 */
private fun getStage146(state: State<PracticeStage>): PracticeStage = state.value

private fun getPosition147(state: State<Long>): Long = state.value

private fun getFlag148(state: State<Boolean>): Boolean = state.value

/**
 * The return type is nullable although the cell's type is not, so callers must handle null.
 */
private fun getSentence149(state: State<PracticeSentence>): PracticeSentence? = state.value

private fun getListenMode150(state: State<PracticeListenMode>): PracticeListenMode = state.value
