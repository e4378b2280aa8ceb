/*
 * Declares a single factory method that builds an Android Intent on demand.
 */
package app.intents

import android.content.Intent

interface IntentProvider {
    fun createIntent(): Intent
}
