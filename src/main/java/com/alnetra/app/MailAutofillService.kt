/*
 * Answers autofill requests by walking every window of the latest fill context and collecting the
 * fields that look like e-mail inputs. It then offers one dataset that fills all of those fields
 * with the address at the stored active index. The address list and the index come from Prefs.
 * When the index is out of range or no field matches, it replies with a null response, so nothing
 * is suggested. Save requests are acknowledged without storing anything.
 */
package com.alnetra.app

import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

/** Offers the active mailbox's address for the e-mail fields of other apps. */
class MailAutofillService : AutofillService() {

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        // getOrNull turns an out-of-range index, such as 2 with two mailboxes, into null instead
        // of an exception.
        val email = Prefs.getMailboxes(this).getOrNull(Prefs.getActiveIndex(this))
        // Only the structure of the last fill context is scanned.
        val structure = request.fillContexts.lastOrNull()?.structure
        val fields = ArrayList<AutofillId>()
        if (structure != null) {
            for (i in 0 until structure.windowNodeCount) collectEmailFields(structure.getWindowNodeAt(i).rootViewNode, fields)
        }
        if (email == null || fields.isEmpty()) { callback.onSuccess(null); return }
        val presentation = RemoteViews(packageName, R.layout.autofill_item)
        presentation.setTextViewText(R.id.autofillText, email)
        // One dataset labelled with the address, so a single choice fills every matched field with
        // the same text.
        val dataset = Dataset.Builder(presentation)
        fields.forEach { dataset.setValue(it, AutofillValue.forText(email)) }
        callback.onSuccess(FillResponse.Builder().addDataset(dataset.build()).build())
    }

    private fun collectEmailFields(node: AssistStructure.ViewNode, out: MutableList<AutofillId>) {
        // A node counts as an e-mail field by its hint, compared case-insensitively, or by its
        // input type.
        val byHint = node.autofillHints?.any { it.equals(View.AUTOFILL_HINT_EMAIL_ADDRESS, ignoreCase = true) } == true
        // Masking keeps only the class and variation bits, so extra flags such as no-suggestions
        // don't stop a match.
        val variation = node.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        val byType = variation == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||
            variation == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
        // Nodes without an autofill id are skipped, but their children are still searched.
        node.autofillId?.let { if (byHint || byType) out.add(it) }
        for (i in 0 until node.childCount) collectEmailFields(node.getChildAt(i), out)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        callback.onSuccess()
    }
}
