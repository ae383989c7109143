/*
 * Packs one kind code and two untyped operands into a single object that can stand in for many
 * callback interfaces. These cover playback event dispatch, batch loading of stored events with
 * their metadata, codec format matching, user-agent parts, upload cleanup, credential failures,
 * billing product details and format tracking. Each method casts primary, secondary and its params
 * argument to the types that callback needs. A caller must therefore build the adapter with
 * operands that match the method it will invoke, or a ClassCastException follows. In
 * resolveUserAgentPart, runBatch and failWithCredentialError, kind picks between two branches; the
 * other methods never read it.
 */
package app.dispatch

import adapters.CallbackAdapter
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.CancellationSignal
import android.os.Trace
import androidx.media3.common.Format
import api.ApiFailure
import beginsignin.CredentialCallback
import beginsignin.CredentialCallbackAdapter
import billing.BillingRepository
import billing.MissingProduct
import billing.InstallmentPlan
import billing.PriceInfo
import billing.PricingPhaseInfo
import billing.ProductDetailsItem
import billing.ProductDetailsNotifier
import billing.ProductDetailsSnapshot
import billing.ProductType
import billing.RecurrenceMode
import billing.SubscriptionOffer
import callbacks.BillingCallbackHandler
import cancellation.CancellationChecks
import codecs.CodecLookup
import codecs.MediaMatcher
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsResult
import com.google.firebase.FirebaseCommonRegistrar
import common.PlaybackCallback
import common.PlaybackOptions
import components.ComponentDefinition
import components.UserAgentResolver
import credential.CredentialCancelledError
import credential.CredentialError
import credential.CredentialInterruptedError
import credential.NoCredentialError
import credential.UnknownCredentialError
import crypto.KeyEntry
import events.AttachListener
import events.ConfigApplier
import events.ValueConsumer
import java.security.GeneralSecurityException
import loading.ConfigSource
import mapping.BillingResultMapper
import persistence.EventMetadata
import persistence.EventQueryHandler
import persistence.EventStore
import persistence.StoredEvent
import playback.ConfigEntry
import playback.PlaybackSource
import playback.PlayerHandle
import playback.PlayerState
import priorities.EventPriority
import reporting.PayloadStatus
import runtime.DeliveryContext
import runtime.EventBuilder
import runtime.TextUtil
import scheduling.UploadScheduler
import signin.SignInIntentTagger
import signinintent.SignInIntentCallback
import signinintent.SignInIntentCallbackAdapter
import source.BatchHandler
import source.BatchParams
import sync.BatchRunner
import tasks.CredentialFailureHandler
import tasks.IntentLauncher
import tasks.TaskContinuation
import tasks.TaskResult
import useragent.UserAgentInfo

/**
 * kind, primary and secondary are fixed at construction and never reassigned, so one instance
 * serves one callback shape.
 */
class TaskAdapter(
    @JvmField val kind: Int,
    @JvmField val primary: Any,
    @JvmField val secondary: Any,
) : AttachListener, UserAgentResolver, BatchRunner, CredentialFailureHandler,
    TaskContinuation, MediaMatcher, EventQueryHandler, ValueConsumer,
    IntentLauncher, ConfigApplier {

    /**
     * Treats the player handle as a PlayerState and has it dispatch events with the given options.
     * The result callback is wrapped together with the source's extras in a CallbackAdapter.
     */
    override fun attach(params: Any, result: PlaybackCallback) {
        val source = primary as PlaybackSource
        val options = secondary as PlaybackOptions
        val player = params as PlayerHandle
        (player as PlayerState).dispatchEvents(options, CallbackAdapter(result, source.extras))
    }

    /**
     * Forwards the batch's window index and period id, plus the config source, to the handler
     * passed in as params.
     */
    override fun accept(params: Any) {
        val batch = primary as BatchParams
        val client = secondary as ConfigSource
        (params as BatchHandler).handleEvent(batch.windowIndex, batch.periodId, client)
    }

    /**
     * Loads up to loadBatchSize events for the criteria's priority, then tops up with events of
     * the other priorities in enum declaration order, and finally attaches each event's rows from
     * event_metadata to its payload. Example: with loadBatchSize 10 and 7 events found first, the
     * next priority may add at most 3; once 10 are held, the loop stops.
     */
    override fun apply(params: Any): Any {
        val store = primary as EventStore
        val criteria = secondary as DeliveryContext
        val database = params as SQLiteDatabase
        val eventLimits = store.config
        val events = store.loadEvents(database, criteria, eventLimits.loadBatchSize)
        // Fill the remaining batch capacity with events of the other priorities.
        for (priority in EventPriority.values()) {
            if (priority != criteria.priority()) {
                // Capacity is recomputed on each pass because events grows as loads are appended;
                // a limit of 0 or less means the batch is full.
                val limit = eventLimits.loadBatchSize - events.size
                if (limit <= 0) {
                    break
                }
                // The fresh context reuses the criteria's backend name and extras but carries the
                // priority currently being filled.
                val contextBuilder = EventBuilder()
                contextBuilder.priority = EventPriority.DEFAULT
                // A null backend name or priority aborts the whole load with a
                // NullPointerException instead of building a partial context.
                contextBuilder.backendName = criteria.backendName() ?: throw NullPointerException("Null backendName")
                contextBuilder.priority = priority ?: throw NullPointerException("Null priority")
                contextBuilder.extras = criteria.extras()
                events.addAll(store.loadEvents(database, contextBuilder.build(), limit))
            }
        }
        val metadataMap = HashMap<Long, MutableSet<EventMetadata>>()
        // Builds a comma-separated id list, so ids 4, 9 and 12 give event_id IN (4,9,12); no comma
        // follows the last id.
        val builder = StringBuilder("event_id IN (")
        var i = 0
        while (i < events.size) {
            builder.append(events[i].id())
            if (i < events.size - 1) {
                builder.append(',')
            }
            i++
        }
        builder.append(')')
        // A single query fetches metadata for every loaded event rather than issuing one query per
        // event.
        val cursor = database.query(
            "event_metadata", arrayOf("event_id", "name", "value"),
            builder.toString(), null, null, null, null
        )
        try {
            while (cursor.moveToNext()) {
                val eventId: Long = cursor.getLong(0)
                // Rows are grouped by event id, and a set is created the first time an id is seen.
                var set = metadataMap[eventId]
                if (set == null) {
                    set = HashSet()
                    metadataMap[eventId] = set
                }
                set.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close()
        }
        // A list iterator lets each event be replaced in place, so batch order is kept; events
        // without metadata stay exactly as loaded.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            if (metadataMap.containsKey(event.id())) {
                val builder = event.payload().toBuilder()
                for (metadata in metadataMap[event.id()]!!) {
                    builder.addMetadata(metadata.name, metadata.value)
                }
                // The rebuilt event keeps its id and context; only the payload gains the metadata
                // entries.
                iterator.set(StoredEvent(event.id(), event.context(), builder.build()))
            }
        }
        return events
    }

    /**
     * Returns 1 when the holder's MIME type equals either the format's sample MIME type or the
     * alternative type from CodecLookup, and the holder both supports the format and reports it
     * compatible; otherwise it returns 0. The checks short-circuit, so supportsFormat runs only
     * after a MIME match.
     */
    override fun matches(params: Any): Int {
        val context = primary as Context
        val format = secondary as Format
        val adapter = params as MediaFormatHolder
        return if ((adapter.mimeType == format.sampleMimeType || adapter.mimeType == CodecLookup.alternativeMimeType(format))
            && adapter.supportsFormat(context, format, false)
            && adapter.isCompatible(format)
        ) 1 else 0
    }

    /**
     * With kind 2, builds a UserAgentInfo from the source string and a value chosen by the
     * selector's c field. Any other kind resolves through the component definition's factory
     * inside a trace section named after the source.
     */
    override fun resolveUserAgentPart(params: ComponentLookup): Any {
        when (kind) {
            2 -> {
                val source = primary as String
                val selector = secondary as com.fasterxml.jackson.databind.ext.a_2
                val context = params.get(Context::class.java) as Context
                return UserAgentInfo(
                    source,
                    when (selector.c) {
                        // Device features are tested in the order television, watch, automotive,
                        // embedded, so a device reporting several gets the first match. Embedded
                        // is checked only on API level O or later, and no match yields an empty
                        // string.
                        24 -> {
                            val sdkVersion = Build.VERSION.SDK_INT
                            val packageManager = context.packageManager
                            when {
                                packageManager.hasSystemFeature("android.hardware.type.television") -> "tv"
                                packageManager.hasSystemFeature("android.hardware.type.watch") -> "watch"
                                packageManager.hasSystemFeature("android.hardware.type.automotive") -> "auto"
                                sdkVersion >= Build.VERSION_CODES.O && packageManager.hasSystemFeature("android.hardware.type.embedded") -> "embedded"
                                else -> ""
                            }
                        }
                        // Values 23 and 22 report the app's minimum and target SDK levels as text.
                        // Any other value reports the installer package name passed through
                        // FirebaseCommonRegistrar.safeValue. Each case falls back to an empty
                        // string when the platform returns null.
                        23 -> context.applicationInfo?.minSdkVersion?.toString() ?: ""
                        22 -> context.applicationInfo?.targetSdkVersion?.toString() ?: ""
                        else -> context.packageManager.getInstallerPackageName(context.packageName)?.let {
                            FirebaseCommonRegistrar.safeValue(it)
                        } ?: ""
                    },
                )
            }
            else -> {
                val source = primary as String
                val instance = secondary as ComponentDefinition
                try {
                    // endSection sits in finally so begin and end stay paired on this thread even
                    // when the factory throws.
                    Trace.beginSection(source)
                    return instance.factory.resolveUserAgentPart(params)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Removes the email's pending request while holding the registry's lock, then returns the task
     * result unchanged.
     */
    override fun removeFromCache(params: TaskResult): Any {
        val registry = primary as ActivityLaunchFallback
        val email = secondary as String
        synchronized(registry) {
            registry.pendingRequests.remove(email)
            return params
        }
    }

    /**
     * Kind 9 deletes the given stored events from the events table. Any other kind records each
     * log source's drop count through the upload scheduler's event writer. Both branches return
     * null.
     */
    override fun runBatch(): Any? {
        when (kind) {
            9 -> {
                val task = primary as UploadScheduler
                val events = secondary as Iterable<StoredEvent>
                val writer = task.store
                // An empty iterable skips the statement, so no DELETE is compiled with an empty id
                // list.
                if (events.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in ${EventStore.toInClause(events)}"
                    writer.database().compileStatement(sql).execute()
                }
            }
            else -> {
                val task = primary as UploadScheduler
                val results = secondary as HashMap<String, Int>
                // Each map entry becomes one recordDrop call, with the Int count widened to Long.
                for ((logSource, count) in results) {
                    task.eventWriter.recordDrop(count.toLong(), PayloadStatus.INVALID_PAYLOD, logSource)
                }
            }
        }
        return null
    }

    /**
     * A GeneralSecurityException raised by the first operand's call propagates to the caller
     * unchanged.
     */
    @Throws(GeneralSecurityException::class)
    fun decryptWith(params: KeyEntry): Any? {
        val encryption = primary as com.google.crypto.tink.internal.e0_2
        val aad = secondary as com.google.crypto.tink.internal.f0_2
        return encryption.a(params.key(), aad.a())
    }

    /**
     * Kind 12 reports a begin-sign-in failure to a CredentialCallback; any other kind reports a
     * get-sign-in-intent failure to a SignInIntentCallback. In both branches, an ApiFailure whose
     * status code is in SignInIntentTagger.retryableCodes becomes an interrupted error, and every
     * other exception becomes a no-credential error. The error message appends the exception's
     * text to a fixed prefix.
     */
    override fun failWithCredentialError(params: Exception) {
        when (kind) {
            12 -> {
                val result = primary as CredentialCallback
                val signal = secondary as CancellationSignal
                val error = if (params is ApiFailure && params.status.code in SignInIntentTagger.retryableCodes) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = TextUtil.withMessage(
                    params,
                    StringBuilder("During begin sign in, failure response from one tap: ")
                )
                val exception: CredentialError = when (error) {
                    "GET_CANCELED_TAG" -> CredentialCancelledError(message)
                    "GET_INTERRUPTED" -> CredentialInterruptedError(message)
                    "GET_NO_CREDENTIALS" -> NoCredentialError(message)
                    else -> UnknownCredentialError(message)
                }
                // The callback fires only if the signal has not been cancelled, so a cancelled
                // request receives no error.
                val adapter = CredentialCallbackAdapter(result, exception, 0)
                if (!CancellationChecks.isCancelled(signal)) {
                    adapter.invoke()
                }
            }
            else -> {
                val result = primary as SignInIntentCallback
                val signal = secondary as CancellationSignal
                val error = if (params is ApiFailure && params.status.code in SignInIntentTagger.retryableCodes) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }
                val message = TextUtil.withMessage(
                    params,
                    StringBuilder("During get sign-in intent, failure response from one tap: ")
                )
                val exception: CredentialError = when (error) {
                    "GET_CANCELED_TAG" -> CredentialCancelledError(message)
                    "GET_INTERRUPTED" -> CredentialInterruptedError(message)
                    "GET_NO_CREDENTIALS" -> NoCredentialError(message)
                    else -> UnknownCredentialError(message)
                }
                val adapter = SignInIntentCallbackAdapter(result, exception, 0)
                // As in the begin-sign-in branch, a cancelled signal suppresses delivery.
                if (!CancellationChecks.isCancelled(signal)) {
                    adapter.invoke()
                }
            }
        }
    }

    /**
     * Caches every returned product by id in the repository and maps the billing result to a
     * status. It then converts each product into a ProductDetailsItem and dispatches a snapshot
     * with the items and the ids of unfetched products to the handler. Null lists from the query
     * become empty lists in the snapshot.
     */
    fun buildProductDetails(billingResult: BillingResult, result: QueryProductDetailsResult) {
        val repository = primary as BillingRepository
        val handler = secondary as BillingCallbackHandler
        val productDetailsList = result.productDetailsList
        productDetailsList?.forEach {
            // The cache is keyed by productId, so a later product with the same id overwrites the
            // earlier one.
            repository.productDetailsCache[it.productId] = it
        }
        val status = BillingResultMapper.toStatus(billingResult)
        // An unrecognised product type is treated as INAPP, and null entries in the one-time price
        // list are dropped rather than mapped.
        val list = productDetailsList?.map {
            val oneTimeOffer = it.oneTimePurchaseOfferDetails
            val priceList = it.oneTimePurchaseOfferDetailsList
            val offerList = it.subscriptionOfferDetails
            ProductDetailsItem(
                it.description,
                it.name,
                it.productId,
                when (it.productType) {
                    "inapp" -> ProductType.INAPP
                    "subs" -> ProductType.SUBS
                    else -> ProductType.INAPP
                },
                it.title,
                oneTimeOffer?.let { price ->
                    PriceInfo(price.priceAmountMicros, price.formattedPrice, price.priceCurrencyCode)
                },
                priceList?.mapNotNull { priceInfo ->
                    priceInfo?.let { price ->
                        PriceInfo(price.priceAmountMicros, price.formattedPrice, price.priceCurrencyCode)
                    }
                },
                offerList?.map { offer ->
                    SubscriptionOffer(
                        offer.basePlanId,
                        offer.offerId,
                        offer.offerToken,
                        offer.offerTags,
                        offer.pricingPhases.pricingPhaseList.map { phase ->
                            val pricingPhase = phase!!
                            // Recurrence mode 1 maps to infinite and 2 to finite; 3 and any other
                            // value map to non-recurring.
                            PricingPhaseInfo(
                                pricingPhase.billingCycleCount,
                                when (pricingPhase.recurrenceMode) {
                                    1 -> RecurrenceMode.INFINITE_RECURRING
                                    2 -> RecurrenceMode.FINITE_RECURRING
                                    3 -> RecurrenceMode.NON_RECURRING
                                    else -> RecurrenceMode.NON_RECURRING
                                },
                                pricingPhase.priceAmountMicros,
                                pricingPhase.billingPeriod,
                                pricingPhase.formattedPrice,
                                pricingPhase.priceCurrencyCode,
                            )
                        },
                        offer.installmentPlanDetails?.let { plan ->
                            InstallmentPlan(
                                plan.installmentPlanCommitmentPaymentsCount,
                                plan.subsequentInstallmentPlanCommitmentPaymentsCount,
                            )
                        },
                    )
                },
            )
        } ?: emptyList()
        // Each unfetched product contributes only its id to the snapshot.
        val unfetchedList = result.unfetchedProductList
        val missingProducts = unfetchedList?.map { MissingProduct(it.productId) } ?: emptyList()
        ProductDetailsNotifier.dispatch(ProductDetailsSnapshot(status, list, missingProducts), handler)
    }

    /**
     * Records a pending format update on the player state according to the client's track type.
     * Types 0 and 2 share the video slot, 1 is audio, 3 is text, and other types are ignored.
     * Nothing is recorded when the entry has no period id, because of the early return.
     */
    override fun invoke(params: Any) {
        val entry = primary as ConfigEntry
        val client = secondary as ConfigSource
        (params as PlayerState).run {
            val periodId = entry.periodId ?: return
            val format = client.trackFormat
            // The session id comes from the entry's timeline and period, tying the update to that
            // session.
            val sessionId = sessionTracker.sessionIdFor(entry.timeline, periodId)
            val update = PendingFormatUpdate(sessionId, client.trackReason, 0, format)
            // Each slot holds one value, so a later update for the same track type replaces the
            // earlier pending one.
            when (client.trackType) {
                0, 2 -> pendingVideoFormat = update
                1 -> pendingAudioFormat = update
                3 -> pendingTextFormat = update
                else -> {
                }
            }
        }
    }

    /**
     * Hands the intent to the host for processing; the task result passed in is not inspected.
     */
    override fun launchIntent(params: TaskResult) {
        val host = primary as ActivityLaunchFallbackHost
        val intent = secondary as Intent
        host.processIntent(intent)
    }
}
