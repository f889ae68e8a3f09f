/*
 * Forwards the received token and the stored address to ApiClient.registerDevice, and
 * RegisterPushResult ignores the outcome.
 */
package com.alnetra.app

// Регистрирует push-токен устройства для ящика.
internal class RegisterDeviceAction(private val email: String) : (String?) -> Unit {
    override fun invoke(token: String?) {
        ApiClient.registerDevice(email, token!!, RegisterPushResult())
    }
}
