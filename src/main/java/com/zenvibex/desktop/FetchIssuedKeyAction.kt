/*
 * Holds a device id and activation code, then suspends on DeviceActivationClient to fetch the
 * issued key.
 */
package com.zenvibex.desktop

import com.zenvibex.kit.license.DeviceActivationClient

/** 激活码动作，封装 DeviceActivationClient.fetchIssuedKey 调用。 */
class FetchIssuedKeyAction(private val deviceId: String, private val activationCode: String) {
    suspend operator fun invoke(): String = DeviceActivationClient.fetchIssuedKey(deviceId, activationCode)
}
