/*
 * Delivery priorities. EventStore stores and matches them by name, so renaming a constant stops
 * old rows from matching.
 */
package priorities

enum class EventPriority { DEFAULT, VERY_LOW, HIGHEST }
