/*
 * Reasons for dropped payloads, stored by name in the log_event_dropped table.
 */
package reporting

enum class PayloadStatus { INVALID_PAYLOD }
