/*
 * Immutable record of one session's format change, with its reason code and its time in
 * milliseconds.
 */
package app.dispatch

import androidx.media3.common.Format

data class PendingFormatUpdate(val sessionId: Int, val reason: Int, val timeMs: Long, val format: Format)
