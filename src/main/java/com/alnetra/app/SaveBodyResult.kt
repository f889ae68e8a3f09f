/*
 * On success, writes the returned body to MessageCache under this address and item id. Errors are
 * dropped, so nothing is cached.
 */
package com.alnetra.app

// Сохраняет загруженное тело письма в кэш.
class SaveBodyResult(
    private val activity: MainActivity,
    private val email: String,
    private val item: InboxItem
) : ApiClient.StringResult {
    override fun onSuccess(body: String) {
        MessageCache.saveBody(activity, email, item.id, body)
    }

    override fun onError(error: Exception) {
    }
}
