package loading

import androidx.media3.common.b_2

class ConfigSource(val trackType: Int, val trackFormat: b_2, val trackReason: Int)
