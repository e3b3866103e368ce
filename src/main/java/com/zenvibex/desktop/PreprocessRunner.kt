package com.zenvibex.desktop

/** 预处理管线的标签工序：PreprocessManager 的标签工作协程对每首歌调用 [run]。 */
class PreprocessRunner(private val action: AnalyzeTagsAction) {
    suspend fun run(path: String) = action(path)
}
