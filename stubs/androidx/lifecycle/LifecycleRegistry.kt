// Stand-in for lifecycle-runtime's LifecycleRegistry (served only as an AAR).
package androidx.lifecycle

class LifecycleRegistry {
    var currentState = Lifecycle.State.INITIALIZED

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        currentState = event.targetState
    }
}
