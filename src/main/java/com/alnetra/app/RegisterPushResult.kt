/*
 * Result handler that ignores both the success and the error of the call.
 */
package com.alnetra.app

class RegisterPushResult : ApiClient.StringResult {
    override fun onSuccess(body: String) {
    }

    override fun onError(error: Exception) {
    }
}
