package app.dispatch

import androidx.media3.common.b_2

data class PendingFormatUpdate(val sessionId: Int, val reason: Int, val timeMs: Long, val format: b_2)
