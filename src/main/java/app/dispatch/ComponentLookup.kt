/*
 * Looks up a component by its exact Class key and returns null when none is registered.
 */
package app.dispatch

class ComponentLookup(private val components: Map<Class<*>, Any>) {
    fun get(type: Class<*>) = components[type]
}
