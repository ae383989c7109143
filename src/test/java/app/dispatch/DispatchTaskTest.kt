/*
 * Robolectric tests for DispatchTask, which runs a different action on its target depending on the
 * kind number. Each test builds a small target, runs one or more kinds through the run helper and
 * checks the resulting state. The kinds cover preferences, services, lifecycle, receivers,
 * bandwidth resets, fonts, codecs and player messages. Some tests pass a QueuedMessage or a
 * PublishedEvent in place of the kind.
 */
package app.dispatch

import activity.*
import analytics.EventCollector
import android.content.*
import android.graphics.Typeface
import android.media.AudioManager
import android.net.*
import android.os.*
import android.telephony.TelephonyManager
import androidx.lifecycle.*
import bandwidth.*
import channels.PendingResult
import codec.CodecCallback
import com.google.firebase.messaging.FirebaseMessaging
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import concurrent.SerialExecutor
import emoji.*
import events.PublishedEvent
import flutterloader.*
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.editing.j_2
import io.flutter.plugin.platform.t_2
import java.io.*
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Locale
import media.*
import mediacommon.*
import metadata.FontMetadata
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import player.*
import plugin.PluginController
import render.*
import widgets.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    // Builds and runs each task synchronously on the test thread, so kinds that post work need the
    // main looper idled.
    private fun run(t: Any, k: Int) = DispatchTask(t, k).run()

    @Test fun prefsQueue() {
        val q = PrefsQueue(app.getSharedPreferences("p", 0), "q", ",")
        q.items += listOf("a", "b")
        run(q, 0)
        // Kind 0 writes the separator after every item, hence the trailing comma in "a,b,".
        assertEquals("a,b,", app.getSharedPreferences("p", 0).getString("q", null))
    }

    @Test fun serviceIntent() {
        val r = ServiceIntentRequest(Intent("x"))
        run(r, 1)
        // Kind 1 only has to complete the request's future.
        assertTrue(r.completion.isDone)
    }

    @Test fun processLifecycle() {
        // Both flags start false, so kind 2 must send both pause and stop, which leaves the
        // registry at CREATED.
        val o = ProcessLifecycleOwner().apply { pauseSent = false; stopSent = false }
        run(o, 2)
        assertTrue(o.pauseSent && o.stopSent)
        assertEquals(Lifecycle.State.CREATED, o.registry.currentState)
    }

    private fun player() = PlayerImpl(app, StateHolder(PostingHandler(Handler(Looper.getMainLooper()))))

    @Test fun receiverUnregister() {
        val c = ReceiverController(app, PlaybackReceiver.Listener(player()))
        app.registerReceiver(c.receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        run(c, 3)
        // Kind 3 must unregister the receiver from the application context.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === c.receiver })
    }

    @Test fun becomingNoisy() {
        val p = player()
        val c = ReceiverController(app, PlaybackReceiver.Listener(p))
        p.updatePlayWhenReady(1, true)
        // While registered is still false, kind 4 leaves playback untouched.
        run(c.receiver, 4)
        assertTrue(p.playWhenReady)
        c.registered = true
        run(c.receiver, 4)
        // Once the controller is marked registered, the noisy event pauses playback with reason 3.
        assertEquals(3, p.playWhenReadyReason)
        assertFalse(p.playWhenReady)
    }

    @Test fun serialExecutor() {
        var n = 0
        // A direct executor runs the posted drain task at once, so the runnable has run by the
        // time execute returns.
        SerialExecutor { it.run() }.execute { n++ }
        assertEquals(1, n)
    }

    @Test fun callkitBundle() {
        val b = Bundle()
        // Kinds 7 and 8 push a Bundle, or any other value, onto the plugin's eventSink.
        run(b, 7)
        assertSame(b, FlutterCallkitIncomingPlugin.eventSink.last())
    }

    @Test fun callkitEvent() {
        run("e", 8)
        assertEquals("e", FlutterCallkitIncomingPlugin.eventSink.last())
    }

    @Test fun pendingRunnable() {
        var n = 0
        val h = PendingRunnableHolder { n++ }
        run(h, 9)
        // The second run finds pending already null, so the runnable runs once.
        run(h, 9)
        assertEquals(1, n)
        assertNull(h.pending)
    }

    @Test fun activityCallbacks() {
        var n = 0
        val c = ActivityCallbacks().apply { queued += Runnable { n++ } }
        run(c, 10)
        // The first pass drained the queue, so the second pass finds nothing to run.
        run(c, 10)
        assertEquals(1, n)
    }

    // Installs a connected network of the given type, or no active network when type is null.
    private fun net(ctx: Context, type: Int?) = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, true) })

    // set runs first, so tests can add listeners and samples before the fixed values 9 and 50 are
    // seeded; those values then show whether kind 11 reset the meter.
    private fun meter(ctx: Context, type: Int, cc: String? = null, reset: Boolean = true, set: BandwidthMeter.() -> Unit = {}) =
        BandwidthMeter(app, mapOf(2 to 500L), reset).apply {
            set()
            networkType = type
            countryCode = cc
            bitrateEstimate = 9
            totalBytesTransferred = 50
            run(NetworkTypeNotifier(WeakReference(BandwidthListener(this)), NetworkTypeObserver(ctx)), 11)
        }

    @Test fun bandwidthReset() {
        net(app, ConnectivityManager.TYPE_WIFI)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("jp")
        val seen = ArrayList<Long>()
        val m = meter(app, 0) {
            listeners += { b, e, r -> seen += listOf(b, e.toLong(), r) }
            sampleBytesTransferred = 40
            slidingPercentile.samples += 3L
        }
        // Switching from type 0 to Wi-Fi (2) emits one sample of 40 bytes, 0 ms and bitrate 500,
        // the initial estimate for type 2.
        assertEquals(listOf(40L, 0L, 500L), seen)
        // The country comes from the telephony ISO code, upper-cased, and the byte counters and
        // percentile samples are cleared.
        assertEquals(listOf("JP", 0L, 0L), listOf(m.countryCode, m.sampleBytesTransferred, m.totalBytesTransferred))
        assertTrue(m.slidingPercentile.samples.isEmpty())
    }

    @Test fun bandwidthResetCases() {
        // A context with no system services gives UNKNOWN (0).
        val none = object : ContextWrapper(app) { override fun getSystemService(n: String): Any? = null }
        val kept = mutableListOf(meter(none, 2))
        net(app, null)
        kept += meter(app, 2)
        net(app, ConnectivityManager.TYPE_BLUETOOTH)
        kept += meter(app, 2)
        // Each meter started at type 2; the new types are UNKNOWN, OFFLINE (1) for no network, and
        // OTHER (8) for Bluetooth.
        assertEquals(listOf(0, 1, 8), kept.map { it.networkType })
        net(app, ConnectivityManager.TYPE_WIFI)
        kept += meter(app, 2, "JP")
        kept += meter(app, 6, reset = false)
        // No reset happens for an unknown, offline or other type, for an unchanged type and
        // country, or when reset on type change is off, so all of these keep 9.
        for (m in kept) assertEquals(9L, m.bitrateEstimate)
        val l = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val m = meter(app, 0)
            // With no telephony country set, the locale's country DE is used, and a real change to
            // Wi-Fi resets the estimate to 500 and the total to 0.
            assertEquals(listOf("DE", 500L, 0L), listOf(m.countryCode, m.bitrateEstimate, m.totalBytesTransferred))
        } finally {
            // Restores the default locale so later tests see the original one.
            Locale.setDefault(l)
        }
    }

    @Test fun viewHost() {
        var n = 0
        // Kinds 12, 13 and 14 call the updater, decrement the count from 2 to 1, and mark the view
        // timed out.
        run(ViewHost { n++ }, 12)
        assertEquals(1, n)
    }

    @Test fun countingView() = assertEquals(1, CountingView(2).also { run(it, 13) }.pendingCount)

    @Test fun timedView() = assertTrue(TimedView().also { run(it, 14) }.timedOut)

    @Test fun loaderInit() {
        val jni = FlutterJNI()
        run(LoaderInitTask(FlutterLoader(jni)), 15)
        // Kind 15 must prefetch the font manager through the loader's FlutterJNI.
        assertTrue(jni.fontManagerPrefetched)
    }

    @Test fun audioSession() {
        val s = player().also { run(it, 16) }.audioSessionState
        // Kind 16 raises state at once but publishes it only when the main looper runs the posted
        // task.
        assertTrue(s.state > 0)
        assertEquals(0, s.published)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(s.state, s.published)
    }

    // Every event from these listeners lands in seen as a (code, event) pair.
    private fun events() = EventListeners().apply { listeners += { c, e -> seen += c to e } }
    private val seen = ArrayList<Pair<Int, Any>>()

    @Test fun playerReleased() {
        val c = EventCollector(events())
        DispatchTask(PlayerInternals(c), 0).run()
        // With a PlayerInternals target, kind 0 reports event 1034 with action kind 0x11.
        assertEquals(1034 to 0x11, seen[0].let { it.first to (it.second as PlayerEventAction).kind })
    }

    @Test fun messageDelivery() {
        val m = QueuedMessage({ t, p -> seen += t to p!! }, 5, "x")
        // The message itself is passed as the second argument. The target receives type 5 and
        // payload "x", and the message ends up both delivered and processed.
        DispatchTask(PlayerInternals(EventCollector(events())), m).run()
        assertEquals(listOf(5 to "x"), seen)
        assertTrue(m.processed && m.delivered)
    }

    @Test fun messageRethrow() {
        val pe = PlayerException("bad")
        val m = QueuedMessage({ _, _ -> throw pe }, 5, null)
        // Kind 18 wraps the target's PlayerException in a RuntimeException, still marks the
        // message processed, and logs the exception once under the ExoPlayerImplInternal tag.
        assertSame(pe, assertThrows(RuntimeException::class.java) { run(m, 18) }.cause)
        assertTrue(m.processed)
        assertSame(pe, ShadowLog.getLogsForTag("ExoPlayerImplInternal").single().throwable)
    }

    @Test fun collectorRelease() {
        val c = EventCollector(events())
        run(c, 19)
        c.listeners.sendEvent(1, "late")
        // Kind 19 sends event 1028 and then releases the listeners, so the later event is never
        // seen.
        assertEquals(listOf(1028), seen.map { it.first })
    }

    @Test fun syncEvent() {
        val on = FirebaseMessaging()
        val off = FirebaseMessaging()
        for (h in listOf(SyncEventHandler.Sync(true, on), SyncEventHandler.Sync(false, off)))
            // Each handler is wrapped as a map entry and dispatched with a PublishedEvent; only
            // the enabled one starts a sync.
            DispatchTask(mapOf(SyncEventHandler(h) to 0).entries.first(), PublishedEvent()).run()
        assertEquals(listOf(1, 0), listOf(on.syncsStarted, off.syncsStarted))
    }

    @Test fun platformPlugin() = assertEquals(false, t_2().also { run(it, 21) }.last)

    @Test fun editingEvent() {
        run(events(), 22)
        // Kind 22 is expected to send event code -1 with a payload whose value is 7.
        assertEquals(-1 to 7, seen[0].let { it.first to (it.second as j_2).value })
    }

    @Test fun timeoutTracker() {
        val f = FlaggedComponent()
        // 299,999 stays below the threshold. 300,000 marks the owner's component timed out and
        // resets elapsed to 0.
        val t = TimeoutTracker(TimeoutTracker.Owner(f)).apply { elapsed = 299_999 }
        run(t, 23)
        assertFalse(f.timedOut)
        t.elapsed = 300_000
        run(t, 23)
        assertTrue(f.timedOut)
        assertEquals(0L, t.elapsed)
    }

    @Test fun notImplemented() {
        var n = 0
        // Kind 24 must call notImplemented exactly once.
        run(object : PendingResult { override fun notImplemented() { n++ } }, 24)
        assertEquals(1, n)
    }

    @Test fun pluginRefresh() = assertEquals(1, PluginController().also { run(it, 25) }.refreshCount)

    private fun font(): Uri {
        val f = File.createTempFile("font", ".ttf").apply { deleteOnExit() }
        // Writes a 12-byte header (version 0x10000, one table, six skipped bytes) and one cmap
        // record with checksum 7, offset 28 and length 4. Those bytes point at the four zero
        // padding bytes that end the 32-byte buffer.
        f.writeBytes(ByteBuffer.allocate(32).putInt(0x10000).putShort(1).put(ByteArray(6))
            .put("cmap".toByteArray()).putInt(7).putInt(28).putInt(4).array())
        return Uri.fromFile(f)
    }

    private fun load(info: FontInfo?, cb: FontMetadataLoader.Callback?): Int {
        var fetched = 0
        // The fetcher counts its calls and throws on a null info; load(null, null) returning 0
        // shows that no fetch happens without a callback.
        val l = FontMetadataLoader(app, cb) { fetched++; info!! }
        run(l, 26)
        // Every outcome must leave the callback cleared.
        assertNull(l.callback)
        return fetched
    }

    private class Cb : FontMetadataLoader.Callback {
        var loaded: ResourceHolder? = null
        var failed: Throwable? = null
        override fun onLoaded(metadata: ResourceHolder) { loaded = metadata }
        override fun onFailed(t: Throwable) { failed = t }
    }

    @Test fun fontLoad() {
        val cb = Cb()
        load(FontInfo(font(), 0), cb)
        val m = cb.loaded!!.metadata
        val t = m.tables.single()
        // The parsed record must match the bytes that font() wrote.
        assertEquals(listOf(0x10000, "cmap", 7L, 28L, 4L), listOf(m.version, t.tag, t.checksum, t.offset, t.length))
    }

    @Test fun fontLoadFailures() {
        assertEquals(0, load(null, null))
        val cb = Cb()
        load(FontInfo(font(), 1), cb)
        // A nonzero result code fails with that code in the message, and an unreadable file fails
        // before any parsing.
        assertEquals("fetchFonts result is not OK. (1)", cb.failed!!.message)
        load(FontInfo(Uri.fromFile(File("/nonexistent.ttf")), 0), cb)
        assertEquals("Unable to open file.", cb.failed!!.message)
        assertNull(cb.loaded)
    }

    @Test fun externalParser() {
        val s = ByteArrayInputStream(ByteArray(9))
        // Kind 27 must consume all nine bytes of the stream.
        run(s, 27)
        assertEquals(0, s.available())
    }

    @Test fun codecCountdown() {
        // Kind 28 decrements the flush count and flushes only on reaching zero: 2 to 1 keeps the
        // buffer, and 1 to 0 clears it. Going from 0 to -1 records an exception, and after
        // shutdown the count stays put.
        val c = CodecCallback().apply { pendingFlushCount = 2; buffers += 1 }
        run(c, 28)
        assertEquals(1L, c.pendingFlushCount)
        assertEquals(1, c.buffers.size)
        run(c, 28)
        assertTrue(c.buffers.isEmpty())
        c.buffers += 1
        run(c, 28)
        assertEquals(1, c.buffers.size)
        assertEquals(-1L, c.pendingFlushCount)
        assertNotNull(c.pendingException)
        c.shutDown = true
        run(c, 28)
        assertEquals(-1L, c.pendingFlushCount)
    }

    @Test fun resultFuture() {
        val h = ResourceHolder(Typeface.DEFAULT, FontMetadata(0, emptyList()))
        // Kind 29 adds a listener instead of blocking, so result fills in only on completion; kind
        // 30 reads the already-completed future immediately.
        run(h, 29)
        assertNull(h.result)
        h.future.complete("v")
        assertEquals("v", h.result)
        h.result = null
        run(h, 30)
        assertEquals("v", h.result)
    }

    @Test fun serialDrainsPastThrow() {
        val passes = ArrayList<Runnable>()
        val x = SerialExecutor { passes += it }
        var n = 0
        x.queue += listOf(Runnable { error("boom") }, Runnable { n++ })
        // The throwing runnable propagates, but one fresh drain task was handed to the executor.
        // Running that task runs the remaining entry and leaves running false.
        assertThrows(IllegalStateException::class.java) { run(x, 5) }
        passes.single().run()
        assertEquals(1, n)
        assertFalse(x.running.get())
    }
}
