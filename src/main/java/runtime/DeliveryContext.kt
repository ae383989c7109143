/*
 * Describes how an event is delivered: backend name, priority and optional extras. EventBuilder
 * fills these in and builds an immutable DeliveryContext, and TextUtil appends an exception's
 * message to a StringBuilder.
 */
package runtime

import priorities.EventPriority

class DeliveryContext(private val backendName: String, private val priority: EventPriority, private val extras: String?) {
    fun backendName() = backendName
    fun priority() = priority
    fun extras() = extras
}

class EventBuilder {
    /**
     * backendName must be set before build, which otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backendName: String
    var priority = EventPriority.DEFAULT
    var extras: String? = null

    fun build() = DeliveryContext(backendName, priority, extras)
}

object TextUtil {
    /**
     * A null message is appended as the text "null".
     */
    fun withMessage(e: Exception, builder: StringBuilder) = builder.append(e.message).toString()
}
