// Stand-in for the Flutter platform plugin's t_2 (outside code).
package io.flutter.plugin.platform

class t_2 {
    var last: Boolean? = null

    fun e(value: Boolean) {
        last = value
    }
}
