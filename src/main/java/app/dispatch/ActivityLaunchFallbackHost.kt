/*
 * Starts the given Intent as an activity from the stored Context.
 */
package app.dispatch

import android.content.Context
import android.content.Intent

class ActivityLaunchFallbackHost(private val context: Context) {
    fun processIntent(intent: Intent) = context.startActivity(intent)
}
