/*
 * Holds one EventStore for reading and one for writing.
 */
package scheduling

import persistence.EventStore

class UploadScheduler(val store: EventStore, val eventWriter: EventStore)
