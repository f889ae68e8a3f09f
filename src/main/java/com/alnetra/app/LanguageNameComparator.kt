/*
 * Lowercasing with Locale.ROOT keeps the order independent of the device locale, and names
 * differing only in case compare as 0.
 */
package com.alnetra.app

import java.util.Comparator
import java.util.Locale

// Сортировка языков по названию без учёта регистра.
class LanguageNameComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        val na = a.second.lowercase(Locale.ROOT)
        val nb = b.second.lowercase(Locale.ROOT)
        return compareValues(na, nb)
    }
}
