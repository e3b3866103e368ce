/*
 * Runs a list of named startup steps one after another through a common interface.
 */
package com.zenvibex.kit.appkit.boot

import org.slf4j.LoggerFactory

/** 启动流程中的一步。 */
interface BootStep {
    val name: String

    suspend fun run()
}

/** 执行启动步骤。 */
interface Bootstrapper {
    suspend fun boot(steps: List<BootStep>)
}

/** 按顺序逐个执行；某一步失败只记日志，不影响后续步骤。 */
class SerialBootstrapper : Bootstrapper {
    private val log = LoggerFactory.getLogger("Bootstrapper")

    override suspend fun boot(steps: List<BootStep>) {
        for (step in steps) {
            // A step that throws is logged by name and message. The loop then goes on to the next
            // step, so no exception from a step leaves boot.
            runCatching { step.run() }
                .onFailure { log.warn("启动步骤 {} 失败: {}", step.name, it.message) }
        }
    }
}
