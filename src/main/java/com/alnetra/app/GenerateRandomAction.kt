/*
 * Function object that calls activity.generateRandom(true) whenever it is invoked.
 */
package com.alnetra.app

internal class GenerateRandomAction(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() {
        activity.generateRandom(true)
    }
}
