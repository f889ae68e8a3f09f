package com.alnetra.app

// При ошибке запроса перезагружаем список писем.
class InboxReloadOnErrorResult(private val activity: MainActivity) : ApiClient.StringResult {
    override fun onSuccess(body: String) {
    }

    /**
     * Any failure reloads the inbox on the UI thread. Success does nothing.
     */
    override fun onError(error: Exception) {
        activity.runOnUiThread { activity.loadInbox(true) }
    }
}
