/*
 * Groups a track type, its format and a reason code.
 */
package loading

import androidx.media3.common.Format

class ConfigSource(val trackType: Int, val trackFormat: Format, val trackReason: Int)
