package app.dispatch

import androidx.media3.common.b_2

data class SubtitleCue(val sessionId: Int, val reason: Int, val timeMs: Long, val format: b_2)
