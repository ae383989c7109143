/*
 * Contract for launching an intent described by a TaskResult.
 */
package tasks

interface IntentLauncher {
    fun launchIntent(params: TaskResult)
}
