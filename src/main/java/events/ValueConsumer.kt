/*
 * Consumer contract that accepts one untyped value and returns nothing.
 */
package events

interface ValueConsumer {
    fun accept(params: Any)
}
