/*
 * Wraps a single integer index, exposed to Java as a plain field through JvmField.
 */
package actions

class IndexedAction(@JvmField val index: Int)
