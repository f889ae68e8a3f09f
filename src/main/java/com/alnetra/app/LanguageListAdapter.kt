/*
 * Array adapter over language pairs: the base class inflates or reuses each row, then the pair's
 * second element is written into its tvLanguageName view.
 */
package com.alnetra.app

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class LanguageListAdapter(
    activity: MainActivity,
    list: ArrayList<Pair<String, String>>,
    resource: Int,
    textViewResourceId: Int
) : ArrayAdapter<Pair<String, String>>(activity, resource, textViewResourceId, list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        v.findViewById<TextView>(R.id.tvLanguageName).text = getItem(position)?.second
        return v
    }
}
