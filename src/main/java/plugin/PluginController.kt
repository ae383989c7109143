/*
 * Counts refresh calls, starting from 0 and rising by one per call.
 */
package plugin

class PluginController {
    var refreshCount = 0

    fun refresh() {
        refreshCount++
    }
}
