/*
 * Empty event type; the dispatch tests pass it to SyncEventHandler entries to start a sync.
 */
package events

class PublishedEvent
