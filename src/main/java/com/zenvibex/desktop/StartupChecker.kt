/*
 * Runs three environment checks in a fixed order and gathers what they find into one
 * StartupCheckResult. Each check appends to the same list and catches the failures it expects, so
 * a failed check adds an issue instead of stopping the checks after it. ONNX Runtime problems are
 * errors, while ffmpeg and model-size problems are warnings. A missing model file or a missing
 * user.home adds nothing.
 */
package com.zenvibex.desktop

import com.zenvibex.audio.platform.CutterAudio
import java.io.File

/**
 * 启动环境自检。
 *
 * 应用启动时检查关键运行依赖：
 * - ONNX Runtime native 库初始化（Demucs AI 推理引擎）
 * - ffmpeg（MP3 编码，可选）
 * - 本地模型文件完整性（Demucs ONNX）
 *
 * 结果中包含发现的问题列表。
 */
object StartupChecker {

    private const val MODEL_FILE_NAME = "htdemucs_ft_vocals_fp16weights.onnx"
    /**
     * The tolerance is ±1%: 165,612,636 × 0.99 gives 163,956,509 and × 1.01 gives 167,268,762, and
     * both bounds are inclusive.
     */
    private const val EXPECTED_MODEL_SIZE = 165_612_636L  // ~158MB FP16

    /**
     * 执行全部启动自检，返回包含问题列表的结果（空列表 = 全部通过）。
     */
    suspend fun collectIssues(): StartupCheckResult {
        val issues = mutableListOf<StartupCheckIssue>()
        checkOnnxRuntime(issues)
        checkFfmpeg(issues)
        checkLocalModel(issues)
        return StartupCheckResult(issues)
    }

    private fun checkOnnxRuntime(issues: MutableList<StartupCheckIssue>) {
        // The class is looked up by name, so a missing ONNX Runtime shows up here as
        // ClassNotFoundException.
        try {
            // 通过反射获取 OrtEnvironment
            val envClass = Class.forName("ai.onnxruntime.OrtEnvironment")
            val getEnv = envClass.getDeclaredMethod("getEnvironment")
            // The method is called with a null receiver, as for a static method, and a null result
            // is reported as an init failure.
            val env = getEnv.invoke(null)
            if (env == null) {
                issues += StartupCheckIssue(
                    severity = Severity.ERROR,
                    title = "ONNX Runtime 初始化失败",
                    detail = "AI 推理引擎返回 null 环境。AI 纯净伴奏功能将无法使用。",
                )
            }
        } catch (e: UnsatisfiedLinkError) {
            // UnsatisfiedLinkError and NoClassDefFoundError are Errors, not Exceptions, so only
            // these specific catches handle them.
            issues += StartupCheckIssue(
                severity = Severity.ERROR,
                title = "ONNX Runtime native 库加载失败",
                detail = "AI 推理引擎 native 库无法加载：${e.message}。" +
                    "可能原因：系统缺少 Visual C++ Redistributable 2019+，" +
                    "或 JRE 架构与 native 库不匹配（需 64-bit JVM）。" +
                    "请安装 VC++ Redist 并确保使用 64-bit Java。",
            )
        } catch (e: NoClassDefFoundError) {
            issues += StartupCheckIssue(
                severity = Severity.ERROR,
                title = "ONNX Runtime 类未找到",
                detail = "AI 推理引擎未打包进应用：${e.message}。" +
                    "AI 纯净伴奏功能将无法使用。请联系卖家或重新安装完整版。",
            )
        } catch (e: ClassNotFoundException) {
            issues += StartupCheckIssue(
                severity = Severity.ERROR,
                title = "ONNX Runtime 未安装",
                detail = "AI 推理引擎未打包进应用。AI 纯净伴奏功能将无法使用。" +
                    "请联系卖家或重新安装完整版。",
            )
        } catch (e: Exception) {
            // Anything thrown inside getEnvironment arrives wrapped in InvocationTargetException
            // and lands in this branch.
            issues += StartupCheckIssue(
                severity = Severity.ERROR,
                title = "ONNX Runtime 初始化失败",
                detail = "AI 推理引擎初始化异常：${e.message}。AI 纯净伴奏功能将无法使用。",
            )
        }
    }

    private fun checkFfmpeg(issues: MutableList<StartupCheckIssue>) {
        try {
            val available = CutterAudio.isFfmpegAvailable()
            // This is only a warning, because the message says export can fall back to WAV.
            if (!available) {
                issues += StartupCheckIssue(
                    severity = Severity.WARNING,
                    title = "未检测到 ffmpeg",
                    detail = "系统 PATH 中未找到 ffmpeg。歌曲分割将无法导出 MP3（可降级为 WAV），" +
                        "部分音频格式可能无法解码。建议安装 ffmpeg 并添加到 PATH。",
                )
            }
        } catch (e: Exception) {
            issues += StartupCheckIssue(
                severity = Severity.WARNING,
                title = "ffmpeg 检测失败",
                detail = "无法检测 ffmpeg 是否可用：${e.message}。歌曲分割 MP3 导出可能受影响。",
            )
        }
    }

    private fun checkLocalModel(issues: MutableList<StartupCheckIssue>) {
        try {
            val home = System.getProperty("user.home") ?: return
            // The model is looked up under ~/.zenvibex/models, and only its length is checked, not
            // its contents.
            val modelDir = File(home, ".zenvibex/models")
            val modelFile = File(modelDir, MODEL_FILE_NAME)
            if (!modelFile.exists()) return  // 未下载，不算问题
            // 校验文件大小完整性（±1%）
            val actualSize = modelFile.length()
            // For example, a 157,286,400-byte file falls below the range and produces a warning
            // that shows 150MB.
            val sizeOk = actualSize in (EXPECTED_MODEL_SIZE * 0.99).toLong()..
                    (EXPECTED_MODEL_SIZE * 1.01).toLong()
            if (!sizeOk) {
                issues += StartupCheckIssue(
                    severity = Severity.WARNING,
                    title = "本地模型缓存损坏",
                    detail = "已下载的 AI 模型文件大小异常（${actualSize / 1024 / 1024}MB，预期约 158MB）。" +
                        "下次使用 AI 伴唱时会自动重新下载，可能稍慢。",
                )
            }
        } catch (e: Exception) {
            // 文件访问异常不阻断启动
        }
    }
}
