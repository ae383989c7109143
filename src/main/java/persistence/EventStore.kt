/*
 * SQLite store for queued events, keyed by backend name and priority. Construction creates three
 * tables if they are missing. loadEvents reads payloads in id order, up to a limit, for one
 * DeliveryContext. recordDrop keeps a tally of dropped events per source and reason through an
 * upsert. Rows come back as StoredEvent, which pairs the id and context with a payload that can be
 * rebuilt with extra metadata.
 */
package persistence

import android.database.sqlite.SQLiteDatabase
import reporting.PayloadStatus
import runtime.DeliveryContext

interface EventQueryHandler {
    fun apply(params: Any): Any
}

class EventStoreConfig(val loadBatchSize: Int)

class EventStore(val config: EventStoreConfig, private val db: SQLiteDatabase) {
    /**
     * Every statement runs on each construction, and IF NOT EXISTS makes repeated runs harmless.
     */
    init {
        SCHEMA.forEach(db::execSQL)
    }

    fun database() = db

    /**
     * Reads through the database argument and not db, so the caller chooses which handle is
     * queried.
     */
    fun loadEvents(database: SQLiteDatabase, context: DeliveryContext, limit: Int): MutableList<StoredEvent> {
        val events = ArrayList<StoredEvent>()
        // Priority is matched by its enum name, for example "HIGHEST". Rows come in ascending _id
        // order, and the limit is passed as text, as this query API requires.
        database.query(
            "events", arrayOf("_id", "payload"), "backend_name = ? AND priority = ?",
            arrayOf(context.backendName(), context.priority().name), null, null, "_id", limit.toString()
        ).use {
            // Only the payload column is read, so each payload starts with an empty metadata map.
            while (it.moveToNext()) events.add(StoredEvent(it.getLong(0), context, EventPayload(it.getString(1))))
        }
        return events
    }

    /**
     * The upsert relies on the (log_source, reason) primary key. Dropping 3 and then 2 for the
     * same pair leaves events_dropped_count at 5.
     */
    fun recordDrop(count: Long, reason: PayloadStatus, logSource: String) = db.execSQL(
        "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
            "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
        arrayOf<Any>(logSource, reason.name, count)
    )

    companion object {
        val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority TEXT NOT NULL, payload TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        )

        // Builds an SQL list such as (4,7,9) from event ids; an empty input gives ().
        fun toInClause(events: Iterable<StoredEvent>) = events.joinToString(",", "(", ")") { it.id().toString() }
    }
}

open class EventRecord(private val id: Long, private val context: DeliveryContext, private val payload: EventPayload) {
    fun id() = id
    fun context() = context
    fun payload() = payload
}

class StoredEvent(id: Long, context: DeliveryContext, payload: EventPayload) : EventRecord(id, context, payload)

/**
 * One metadata name and value pair.
 */
data class EventMetadata(val name: String, val value: String)

data class EventPayload(val data: String, val metadata: Map<String, String> = emptyMap()) {
    /**
     * Copies the metadata into a new mutable map, so builder edits do not change this payload.
     */
    fun toBuilder() = Builder(data, metadata.toMutableMap())

    class Builder(private val data: String, private val metadata: MutableMap<String, String>) {
        fun addMetadata(name: String, value: String) {
            // A repeated name overwrites the earlier value.
            metadata[name] = value
        }

        fun build() = EventPayload(data, metadata)
    }
}
