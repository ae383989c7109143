// Stand-in for lifecycle-process's ProcessLifecycleOwner (served only as an AAR).
package androidx.lifecycle

class ProcessLifecycleOwner {
    val registry = LifecycleRegistry()
    var resumedCounter = 0
    var startedCounter = 0
    var pauseSent = true
    var stopSent = true
}
