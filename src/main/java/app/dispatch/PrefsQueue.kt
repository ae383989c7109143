/*
 * Keeps an in-memory deque of strings, with the preferences, key and separator used to persist
 * them.
 */
package app.dispatch

import android.content.SharedPreferences
import java.util.ArrayDeque

class PrefsQueue(val preferences: SharedPreferences, val queueName: String, val separator: String) {
    val items = ArrayDeque<String>()
}
