/*
 * Checks MailAutofillService against real view hierarchies. Each fill call builds a Robolectric
 * activity holding one EditText per configurer lambda, snapshots it as an AssistStructure, sends
 * one FillRequest and returns the single response the callback received. The test stores two
 * mailboxes with active index 1. It expects the second address, exactly one filled field whether
 * the match comes from a hint or from an e-mail input type, and a null response when only a
 * password field is present.
 */
package com.alnetra.app

import android.app.Activity
import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutofillServiceTest {

    /**
     * Each lambda configures one EditText, and the fields are added in argument order.
     */
    private fun fill(vararg fields: EditText.() -> Unit): FillResponse? {
        val form = Robolectric.buildActivity(Activity::class.java).setup().get()
        form.setContentView(LinearLayout(form).apply { fields.forEach { addView(EditText(form).apply(it)) } })
        // Takes a snapshot of the built form, the same kind of tree the service walks window by
        // window.
        val structure = AssistStructure(form, true, 0)
        // Every onSuccess is collected, so single() at the end fails if the service answers zero
        // times or more than once.
        val got = ArrayList<FillResponse?>()
        val cb = object : IFillCallback {
            override fun onSuccess(r: FillResponse?) { got.add(r) }
            override fun onFailure(id: Int, msg: CharSequence?) = Unit
            override fun onCancellable(s: ICancellationSignal?) = Unit
            override fun asBinder() = null
        }
        // Request id 1 matches the id given to the FillCallback below.
        val request = FillRequest(1, listOf(FillContext(1, structure, form.window.decorView.autofillId)), emptyList(), null, 0, null, null)
        Robolectric.buildService(MailAutofillService::class.java).create().get()
            .onFillRequest(request, CancellationSignal(), FillCallback(cb, 1))
        return got.single()
    }

    @Test
    fun emailFieldsGetTheActiveAddressOtherFormsNothing() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.setMailboxes(app, listOf("one@a.test", "two@a.test"))
        Prefs.setActiveIndex(app, 1)
        // The second field is plain text with no hint, so only the first field may be filled.
        val byHint = fill({ setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS) }, { inputType = InputType.TYPE_CLASS_TEXT })!!
        val set = byHint.datasets.single()
        assertEquals(1, set.fieldIds.size)
        assertEquals("two@a.test", set.fieldValues[0].textValue.toString())
        // The input type alone, with no hint, is enough to match.
        val byType = fill({ inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS })!!
        assertEquals(1, byType.datasets.single().fieldIds.size)
        // A password variation matches neither rule, so the service answers with null.
        assertNull(fill({ inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }))
    }
}
