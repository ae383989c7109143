/*
 * Single-method contract that applies an untyped configuration object.
 */
package events

interface ConfigApplier {
    fun invoke(params: Any)
}
