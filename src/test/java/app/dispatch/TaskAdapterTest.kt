/*
 * Exercises TaskAdapter, which takes a case number and two captured objects and offers one entry
 * method per case. Each test builds the adapter with a real or stub collaborator and checks what
 * that entry method did. The event tests share an in-memory SQLite EventStore and seed rows
 * through add, and JUnit makes a new instance per test, so each test starts with an empty store.
 * The user-agent tests resolve a Context through a ComponentLookup backed by the Robolectric
 * application. The other tests capture callback arguments in local vars and compare them
 * afterwards.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.CancellationSignal
import androidx.media3.common.Format
import api.*
import beginsignin.CredentialCallback
import billing.*
import billing.RecurrenceMode.*
import callbacks.BillingCallbackHandler
import com.android.billingclient.api.*
import com.android.billingclient.api.ProductDetails.*
import com.fasterxml.jackson.databind.ext.a_2
import com.google.crypto.tink.internal.*
import common.PlaybackOptions
import components.ComponentDefinition
import credential.*
import crypto.KeyEntry
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.crypto.spec.GCMParameterSpec
import loading.ConfigSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrace
import persistence.*
import playback.*
import priorities.EventPriority
import priorities.EventPriority.*
import runtime.DeliveryContext
import scheduling.UploadScheduler
import signinintent.SignInIntentCallback
import source.*
import tasks.TaskResult
import useragent.UserAgentInfo

@RunWith(RobolectricTestRunner::class)
class TaskAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = EventStore(EventStoreConfig(3), SQLiteDatabase.create(null))
    private val db = store.database()
    private val lookup = ComponentLookup(mapOf(Context::class.java to app))
    private val done = object : TaskResult {}

    /**
     * Inserts one event row with every column bound as text, with the priority stored by its enum
     * name. It returns the new row id, which tests use as the event key or as the metadata row's
     * foreign key.
     */
    private fun add(p: EventPriority, data: String, backend: String = "b") =
        db.compileStatement("INSERT INTO events (backend_name, priority, payload) VALUES (?, ?, ?)")
            .run { bindAllArgsAsStrings(arrayOf(backend, p.name, data)); executeInsert() }

    @Test
    fun attach() {
        val extras = Bundle()
        val options = PlaybackOptions()
        var got: Any? = null
        // The listener receives the captured options first and the source's extras second.
        TaskAdapter(0, PlaybackSource(extras), options).attach(PlayerState()) { o, e -> got = o to e }
        assertEquals(options to extras, got)
    }

    @Test
    fun accept() {
        val client = ConfigSource(1, Format.Builder().setSampleMimeType("audio/aac").build(), 2)
        var got: Any? = null
        // Case 0 with BatchParams calls the handler with the params' two values and then the
        // captured client, in that order.
        TaskAdapter(0, BatchParams(3, "p"), client).accept(BatchHandler { w, p, c -> got = Triple(w, p, c) })
        assertEquals(Triple(3, "p", client), got)
    }

    @Test
    fun applyLoadsByPriorityAndJoinsMetadata() {
        // Rows go in out of priority order, and one of them belongs to another backend. The
        // expected h, d1, d2 shows that the load keeps only backend b, puts HIGHEST before DEFAULT
        // and keeps insertion order within DEFAULT. It also stops after three events, so v and d3
        // are left out.
        add(VERY_LOW, "v")
        val high = add(HIGHEST, "h")
        add(DEFAULT, "d1")
        add(DEFAULT, "x", "other")
        add(DEFAULT, "d2")
        add(DEFAULT, "d3")
        // Only the HIGHEST event gets a metadata row, so the join must attach it to that event
        // alone. The other events keep a payload equal to one built from data only.
        db.execSQL("INSERT INTO event_metadata VALUES (?, 'k', 'v')", arrayOf(high))
        @Suppress("UNCHECKED_CAST")
        val events = TaskAdapter(0, store, DeliveryContext("b", HIGHEST, null)).apply(db) as List<StoredEvent>
        assertEquals(listOf("h", "d1", "d2"), events.map { it.payload().data })
        assertEquals(mapOf("k" to "v"), events[0].payload().metadata)
        assertEquals(EventPayload("d1"), events[1].payload())
        assertEquals(HIGHEST, events[0].context().priority())
    }

    @Test
    fun runBatchDeletesAndRecordsDrops() {
        val a = add(DEFAULT, "a")
        add(DEFAULT, "b")
        val ctx = DeliveryContext("b", DEFAULT, null)
        val task = UploadScheduler(store, store)
        // Case 9 deletes the listed events by id, so a goes and b stays. The empty list that
        // follows deletes nothing, leaving one row.
        TaskAdapter(9, task, listOf(StoredEvent(a, ctx, EventPayload("a")))).runBatch()
        TaskAdapter(9, task, emptyList<StoredEvent>()).runBatch()
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "events"))
        // Case 0 adds each source's count to its drop record: s gets 2 and then 3, for a total of
        // 5, and t gets 1. The call itself returns null.
        TaskAdapter(0, task, hashMapOf("s" to 2, "t" to 1)).runBatch()
        assertNull(TaskAdapter(0, task, hashMapOf("s" to 3)).runBatch())
        val q = "SELECT events_dropped_count FROM log_event_dropped WHERE log_source = ? AND reason = 'INVALID_PAYLOD'"
        assertEquals(5, DatabaseUtils.longForQuery(db, q, arrayOf("s")))
        assertEquals(1, DatabaseUtils.longForQuery(db, q, arrayOf("t")))
    }

    /**
     * Builds case 2 with the fixed source name src and a selector value c; the result pairs that
     * name with a value chosen by c.
     */
    private fun part(c: Int) = TaskAdapter(2, "src", a_2(c)).resolveUserAgentPart(lookup)

    @Test
    fun userAgentParts() {
        val pm = shadowOf(app.packageManager)
        // With no form-factor feature set, selector 24 yields an empty value.
        assertEquals(UserAgentInfo("src", ""), part(24))
        // Features are switched on one after another and never switched off. Each expected value
        // therefore shows the newest feature outranking those before it: auto over embedded, watch
        // over auto, and tv over watch.
        for ((f, v) in listOf("embedded" to "embedded", "automotive" to "auto", "watch" to "watch", "television" to "tv")) {
            pm.setSystemFeature("android.hardware.type.$f", true)
            assertEquals(v, (part(24) as UserAgentInfo).value)
        }
        assertEquals(UserAgentInfo("src", "26"), part(23))
        assertEquals(UserAgentInfo("src", "34"), part(22))
        assertEquals(UserAgentInfo("src", ""), part(0))
        // Under selector 1, both the space and the slash in the installer name become underscores.
        app.packageManager.setInstallerPackageName(app.packageName, "my store/x")
        assertEquals(UserAgentInfo("src", "my_store_x"), part(1))
    }

    @Test
    fun tracedUserAgentPart() {
        // The outer case 0 runs the inner resolution inside a trace section named t.
        assertEquals(UserAgentInfo("src", "26"), TaskAdapter(0, "t", ComponentDefinition(TaskAdapter(2, "src", a_2(23)))).resolveUserAgentPart(lookup))
        assertEquals("t", ShadowTrace.getPreviousSections().last())
        // An inner value of the wrong type makes resolution throw, and the check after it shows
        // the trace section was still closed.
        assertThrows(ClassCastException::class.java) {
            TaskAdapter(0, "t", ComponentDefinition(TaskAdapter(2, "src", "x"))).resolveUserAgentPart(lookup)
        }
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
    }

    @Test
    fun removeFromCache() {
        val fallback = ActivityLaunchFallback()
        fallback.pendingRequests["a@x"] = 1
        fallback.pendingRequests["b@x"] = 2
        // Case 0 removes the given key from the pending requests, leaves other keys alone and
        // passes the task result through unchanged.
        assertSame(done, TaskAdapter(0, fallback, "a@x").removeFromCache(done))
        assertEquals(mapOf("b@x" to 2), fallback.pendingRequests)
    }

    @Test
    fun decryptWith() {
        // Encrypts hi with AES-GCM, using a 128-bit tag, a 12-byte IV and one byte of associated
        // data. The same IV, ciphertext and associated data are then handed to the adapter, so
        // decryption succeeds only if all three are used as given.
        val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        val iv = ByteArray(12)
        val ct = Cipher.getInstance("AES/GCM/NoPadding")
            .run { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)); updateAAD(byteArrayOf(1)); doFinal("hi".toByteArray()) }
        assertEquals("hi", String(TaskAdapter(0, e0_2(iv, ct), f0_2(byteArrayOf(1))).decryptWith(KeyEntry(key)) as ByteArray))
    }

    @Test
    fun credentialErrors() {
        val got = ArrayList<CredentialError>()
        val begin = CredentialCallback { got += it }
        val intent = SignInIntentCallback { got += it }
        val cancelled = CancellationSignal().apply { cancel() }
        // Case 12 serves the begin sign-in flow and case 0 the sign-in intent flow. Each error
        // message names its flow and ends with the failure's text.
        TaskAdapter(12, begin, CancellationSignal()).failWithCredentialError(ApiFailure(ApiStatus(7), "net"))
        TaskAdapter(12, begin, CancellationSignal()).failWithCredentialError(ApiFailure(ApiStatus(10), "dev"))
        TaskAdapter(0, intent, CancellationSignal()).failWithCredentialError(ApiFailure(ApiStatus(15), "slow"))
        TaskAdapter(0, intent, CancellationSignal()).failWithCredentialError(IllegalStateException("y"))
        // A signal cancelled beforehand suppresses the callback, so six calls give four errors.
        // Statuses 7 and 15 become CredentialInterruptedError, while status 10 and a plain
        // exception become NoCredentialError.
        TaskAdapter(12, begin, cancelled).failWithCredentialError(IllegalStateException("z"))
        TaskAdapter(0, intent, cancelled).failWithCredentialError(IllegalStateException("z"))
        assertEquals(
            listOf(CredentialInterruptedError::class, NoCredentialError::class, CredentialInterruptedError::class, NoCredentialError::class),
            got.map { it::class },
        )
        assertEquals("During begin sign in, failure response from one tap: net", got[0].message)
        assertEquals("During get sign-in intent, failure response from one tap: y", got[3].message)
    }

    @Test
    fun productDetails() {
        val repo = BillingRepository()
        var snap: ProductDetailsSnapshot? = null
        val task = TaskAdapter(0, repo, BillingCallbackHandler { snap = it })
        // A null product list and a null unfetched list both come out as empty lists, and response
        // code 0 is reported as OK.
        task.buildProductDetails(BillingResult(0), QueryProductDetailsResult(null, null))
        assertEquals(ProductDetailsSnapshot("OK", emptyList(), emptyList()), snap)
        // The last PricingPhase argument is the recurrence mode, and the fifth is the billing
        // cycle count. Modes 1, 2 and 3 map to infinite, finite and non-recurring, and the
        // unlisted 9 falls back to non-recurring.
        val phases = listOf(PricingPhase("1€", 1, "EUR", "P1M", 0, 1), PricingPhase("2€", 2, "EUR", "P1M", 3, 2), PricingPhase("", 0, "EUR", "P1W", 1, 3), PricingPhase("", 0, "EUR", "P1W", 1, 9))
        val offers = listOf(SubscriptionOfferDetails("base", null, "tok", PricingPhases(phases), listOf("tag"), InstallmentPlanDetails(12, 1)))
        val sub = ProductDetails("s", "subs", "T", "N", "D", offers, null)
        val once = OneTimePurchaseOfferDetails("5€", 5, "EUR")
        // Type other is reported as INAPP. The null entry among the one-time offers is dropped,
        // leaving the single price as both the product's price and its only list entry.
        val inapp = ProductDetails("i", "other", "T", "N", "D", null, listOf(once, null))
        task.buildProductDetails(BillingResult(7), QueryProductDetailsResult(listOf(sub, inapp), listOf(UnfetchedProduct("gone"))))
        val (status, products, missing) = snap!!
        assertEquals("ITEM_ALREADY_OWNED", status)
        assertEquals(listOf(MissingProduct("gone")), missing)
        val offer = products[0].subscriptionOffers!!.single()
        assertEquals(listOf(INFINITE_RECURRING, FINITE_RECURRING, NON_RECURRING, NON_RECURRING), offer.pricingPhases.map { it.recurrenceMode })
        assertEquals(PricingPhaseInfo(3, FINITE_RECURRING, 2, "P1M", "2€", "EUR"), offer.pricingPhases[1])
        assertEquals(InstallmentPlan(12, 1), offer.installmentPlan)
        assertEquals(ProductType.SUBS, products[0].productType)
        val price = PriceInfo(5, "5€", "EUR")
        assertEquals(ProductDetailsItem("D", "N", "i", ProductType.INAPP, "T", price, listOf(price), null), products[1])
        // The repository caches the very ProductDetails object it received, keyed by product id.
        assertSame(inapp, repo.productDetailsCache["i"])
    }

    @Test
    fun matches() {
        fun match(codec: String, mime: String, secureOnly: Boolean = false) =
            TaskAdapter(0, app, Format.Builder().setSampleMimeType(mime).build()).matches(MediaFormatHolder(codec, secureOnly))
        assertEquals(1, match("video/avc", "video/avc"))
        // A codec accepts a format whose MIME type extends its own, so eac3 matches eac3-joc. The
        // secure-only holder does not match even with the same MIME type.
        assertEquals(1, match("audio/eac3", "audio/eac3-joc"))
        assertEquals(0, match("video/hevc", "video/avc"))
        assertEquals(0, match("video/avc", "video/avc", true))
    }

    @Test
    fun invokeSetsPendingFormats() {
        val player = PlayerState()
        val format = Format.Builder().setSampleMimeType("video/avc").build()
        fun run(type: Int, period: String? = "p") =
            TaskAdapter(0, ConfigEntry(period, "tl"), ConfigSource(type, format, 4)).invoke(player)
        // Type 1 fills the audio slot, type 3 the text slot, and types 0 and 2 the video slot.
        // Type 7 touches none of the checked slots, and a null period leaves the video slot empty.
        run(1)
        assertEquals(PendingFormatUpdate(0, 4, 0, format), player.pendingAudioFormat)
        run(3, "q")
        assertEquals(PendingFormatUpdate(1, 4, 0, format), player.pendingTextFormat)
        run(7)
        run(0, null)
        assertNull(player.pendingVideoFormat)
        run(2)
        assertEquals(PendingFormatUpdate(0, 4, 0, format), player.pendingVideoFormat)
        // Clearing the slot first shows that type 0 with a period writes a fresh update rather
        // than leaving the earlier one in place.
        player.pendingVideoFormat = null
        run(0)
        assertNotNull(player.pendingVideoFormat)
    }

    @Test
    fun launchIntent() {
        val intent = Intent("go").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The host holds the application context, and starting an activity from a non-activity
        // context needs FLAG_ACTIVITY_NEW_TASK, hence the flag on the intent.
        TaskAdapter(0, ActivityLaunchFallbackHost(app), intent).launchIntent(done)
        assertEquals("go", shadowOf(app).nextStartedActivity.action)
    }
}
