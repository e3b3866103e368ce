package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.update.UpdateInfo

// 界面状态的读写小函数：额度中心、检查更新与后台任务共用。

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setSpinning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/** 积分类数值的显示：未加载时为 "–"。 */
internal fun readPoints(state: MutableState<Int?>): String = state.value?.toString() ?: "–"

internal fun isChecking(state: MutableState<Boolean>): Boolean = state.value

internal fun setChecking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setUpToDate(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setCheckFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setUpdateInfo(state: MutableState<UpdateInfo?>, value: UpdateInfo) {
    state.value = value
}
