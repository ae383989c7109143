/*
 * Runs one short deferred action per instance: run() casts target to the type that kind selects
 * and acts on it, so many unrelated callbacks can share one Runnable class. The secondary
 * constructors fix the tag for three target types. Every other tag comes from the primary
 * constructor. Case 0x05 re-posts a new DispatchTask with the same tag so a SerialExecutor's queue
 * drains one task per run, and cases 0x1a and 0x1c hand off to private helpers. A tag with no
 * matching case falls to the else branch, and a target of the wrong type fails with
 * ClassCastException at its cast.
 */
package app.dispatch

import activity.ActivityCallbacks
import activity.PendingRunnableHolder

import analytics.EventCollector

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.os.Trace
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Player

import app.nativecall.IncomingCallNotifier

import channels.PendingResult

import codec.CodecCallback

import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin

import concurrent.SerialExecutor

import core.TextCase

import emoji.FontMetadataLoader

import events.PublishedEvent

import files.FontFiles

import flutterloader.LoaderInitTask

import java.io.InputStream
import java.util.Locale

import jp.nekodeau.nekodeau.NativeCallService

import media.AudioManagers
import media.PlaybackReceiver
import media.ReceiverController

import mediacommon.EventListeners
import mediacommon.MediaLog
import mediacommon.NetworkTypeNotifier
import mediacommon.StateUpdateTask

import metadata.MetadataReader

import org.apache.tika.parser.external.ExternalParser

import player.PlayerEventAction
import player.PlayerException
import player.PlayerImpl
import player.PlayerInternals
import player.QueuedMessage

import plugin.PluginController

import render.FlaggedComponent
import render.TimeoutTracker

import tasks.HolderTask

import traces.TraceLabels

import typeface.TypefaceFactory

import widgets.CountingView
import widgets.TimedView
import widgets.ViewHost

/** Runs one of several small deferred operations on [target], chosen by [kind]. */
class DispatchTask(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * The Int is discarded and the player itself becomes the target, so run() takes the 0x11
     * analytics branch.
     */
    constructor(player: PlayerInternals, ignored: Int) : this(player as Any, 17)

    /**
     * Only the message is kept; the player argument is not stored, and tag 0x12 selects the
     * delivery branch.
     */
    constructor(player: PlayerInternals, message: QueuedMessage) : this(message, 18)

    /**
     * Keeps the entry and drops the event; tag 0x14 selects the sync branch, which reads the
     * entry's key.
     */
    constructor(entry: Map.Entry<*, *>, event: PublishedEvent) : this(entry, 20)

    override fun run() {
        when (kind) {
            // Writes the queued items back to preferences as one joined string.
            0x00 -> {
                val o = target as PrefsQueue
                // Joining under the items monitor keeps other code that locks the same list from
                // changing it mid-iteration.
                synchronized(o.items) {
                    o.preferences
                        .edit()
                        .putString(
                            o.queueName,
                            StringBuilder().let { sb ->
                                for (s in o.items) {
                                    // The separator follows every item, including the last: items
                                    // a and b with separator ";" are stored as "a;b;".
                                    sb.append(s).append(o.separator)
                                }
                                sb.toString()
                            },
                        )
                        .apply()
                }
            }
            // Gives up on an intent the service did not finish in time.
            0x01 -> {
                val o = target as ServiceIntentRequest
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " +
                        o.intent.action + " finishing.",
                )
                // Completing with null releases whoever waits on the completion even though the
                // intent was not finished.
                o.completion.complete(null)
            }
            // Dispatches pending ON_PAUSE / ON_STOP for the process lifecycle.
            0x02 -> {
                val o = target as ProcessLifecycleOwner
                val registry = o.registry
                // ON_PAUSE is sent only when no activity is resumed, and pauseSent is set first so
                // the stop check below can see it.
                if (o.resumedCounter == 0) {
                    o.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP needs pauseSent as well, so along this path a stop is never dispatched
                // before its pause.
                if (o.startedCounter == 0 && o.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    o.stopSent = true
                }
            }
            0x03 -> {
                val o = target as ReceiverController
                o.context.unregisterReceiver(o.receiver)
            }
            0x04 -> {
                val o = target as PlaybackReceiver
                // Broadcasts that arrive after the controller is no longer marked registered are
                // ignored; otherwise play-when-ready is set to false with the becoming-noisy
                // reason.
                if (o.controller.registered) {
                    o.listener.player.updatePlayWhenReady(Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY, false)
                }
            }
            // Serial executor: runs one queued task and reschedules while work remains.
            0x05 -> {
                val h = target as SerialExecutor
                val executor = h.executor
                val queue = h.queue
                val flag = h.running
                // Only one run at a time can win the flag. A run that loses returns at once, and
                // the winner's finally reschedules any work still queued.
                if (flag.compareAndSet(false, true)) {
                    try {
                        (queue.poll() as Runnable?)?.run()
                    } finally {
                        // The flag is cleared before the emptiness check, so the rescheduled task
                        // can claim it. A queue of three tasks takes three runs, each polling one
                        // task.
                        flag.set(false)
                        if (!queue.isEmpty()) {
                            executor.execute(DispatchTask(h, 0x05))
                        }
                    }
                }
            }
            0x06 -> {
                val service = target as NativeCallService
                IncomingCallNotifier.dismissCall(service)
            }
            0x07 -> {
                FlutterCallkitIncomingPlugin
                    .a(target as Bundle)
            }
            0x08 -> {
                FlutterCallkitIncomingPlugin
                    .b(target)
            }
            // Runs the pending runnable once and clears it.
            0x09 -> {
                val o = target as PendingRunnableHolder
                val pending = o.pending
                // pending is cleared only after run() returns, so a throwing runnable stays set.
                if (pending != null) {
                    pending.run()
                    o.pending = null
                }
            }
            0x0a -> {
                val o = target as ActivityCallbacks
                ActivityCallbacks.runPending(o)
            }
            // Resets the bandwidth estimate after a network type change.
            0x0b -> {
                val o = target as NetworkTypeNotifier
                val listener = o.listenerRef.get()
                if (listener != null) {
                    val networkType = o.observer.currentNetworkType()
                    val estimator = listener.meter
                    synchronized(estimator) {
                        val currentNetType = estimator.networkType
                        val resetOnChange = estimator.resetOnNetworkTypeChange
                        // Acts only when the stored type is unknown or reset-on-change is enabled,
                        // and only when the type really changed or no country is known yet.
                        // Example: the same type again with a known country is skipped.
                        if ((currentNetType == C.NETWORK_TYPE_UNKNOWN || resetOnChange) &&
                            (currentNetType != networkType || estimator.countryCode == null)
                        ) {
                            estimator.networkType = networkType
                            // For unknown, offline and other types only the new type is stored; the
                            // estimate and counters are kept.
                            if (networkType != C.NETWORK_TYPE_OFFLINE &&
                                networkType != C.NETWORK_TYPE_UNKNOWN &&
                                networkType != C.NETWORK_TYPE_OTHER
                            ) {
                                // The country code is looked up only once. The network country ISO
                                // is preferred, the default locale's country is the fallback, and
                                // either one is upper-cased.
                                if (estimator.countryCode == null) {
                                    val ctx = estimator.context
                                    val tm =
                                        ctx?.getSystemService(Context.TELEPHONY_SERVICE)
                                            as TelephonyManager?
                                    val iso = tm?.networkCountryIso
                                    estimator.countryCode =
                                        if (ctx != null &&
                                            tm != null &&
                                            !TextUtils.isEmpty(iso)
                                        ) {
                                            TextCase.upperInvariant(iso!!)
                                        } else {
                                            TextCase.upperInvariant(
                                                Locale.getDefault()
                                                    .country,
                                            )
                                        }
                                }
                                // The estimate restarts from the value initialEstimateFor gives
                                // for the new type.
                                estimator.bitrateEstimate = estimator.initialEstimateFor(networkType)
                                val nowMs = SystemClock.elapsedRealtime()
                                // Elapsed time counts only while streams are active; with none it
                                // is reported as 0. The long difference is narrowed to Int.
                                val elapsedMs =
                                    if (estimator.streamCount > 0)
                                        (nowMs - estimator.sampleStartTimeMs).toInt()
                                    else 0
                                // The interrupted sample is reported with the new estimate before
                                // the counters below are zeroed.
                                estimator.notifyBandwidthSample(
                                    estimator.sampleBytesTransferred,
                                    elapsedMs,
                                    estimator.bitrateEstimate,
                                )
                                estimator.sampleStartTimeMs = nowMs
                                estimator.sampleBytesTransferred = 0L
                                estimator.totalBytesTransferred = 0L
                                estimator.totalElapsedTimeMs = 0L
                                val slider = estimator.slidingPercentile
                                // Clearing the sliding percentile keeps samples measured on the
                                // old network out of estimates for the new one.
                                slider.samples.clear()
                                slider.sortOrder = -1
                                slider.nextSampleIndex = 0
                                slider.totalWeight = 0
                            }
                        }
                    }
                }
            }
            0x0c -> (target as ViewHost).updater.update()
            // The count is decremented without any locking here.
            0x0d -> (target as CountingView).pendingCount--
            0x0e -> TimedView.onTimeout(target as TimedView)
            0x0f -> {
                val o = target as LoaderInitTask
                o.loader.flutterJni.prefetchDefaultFontManager()
            }
            // Generates an audio session id and posts it to the state's handler.
            0x10 -> {
                val o = target as PlayerImpl
                val stateHolder = o.audioSessionState
                val context = o.context
                val session =
                    AudioManagers.get(context).generateAudioSessionId()
                // A result of -1 is stored as 0, so the state never holds -1.
                val sessionId = if (session == -1) 0 else session
                stateHolder.state = sessionId
                val callback =
                    StateUpdateTask(stateHolder, sessionId, 0)
                val handler = stateHolder.handler
                // The state is updated in any case, but the update task is posted only while the
                // handler's looper thread is alive.
                if (handler.delegate.looper.thread.isAlive) {
                    handler.post(callback)
                }
            }
            0x11 -> {
                val analytics = (target as PlayerInternals).analytics
                analytics.sendEvent(analytics.currentEventTime(), 1034, PlayerEventAction(0x11))
            }
            // Delivers a player message on an external thread.
            0x12 -> {
                val o = target as QueuedMessage
                try {
                    // The empty block waits until any thread that holds the message's monitor
                    // releases it, then delivers.
                    synchronized(o) {}
                    try {
                        o.target.handleMessage(o.type, o.payload)
                    } finally {
                        // The message is marked processed even if handleMessage throws.
                        o.markProcessed(true)
                    }
                } catch (pe: PlayerException) {
                    MediaLog.error(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        pe,
                    )
                    // After logging, the PlayerException is rethrown wrapped as an unchecked
                    // exception, so it still escapes run().
                    throw RuntimeException(pe)
                }
            }
            0x13 -> {
                val o = target as EventCollector
                o.sendEvent(o.currentEventTime(), 1028, PlayerEventAction(0x19))
                // Listeners are released only after the event is sent, so the event still reaches
                // them.
                o.listeners.release()
            }
            // Starts a messaging sync when the handler's state is enabled.
            0x14 -> {
                val entry = target as Map.Entry<*, *>
                val sync = (entry.key as SyncEventHandler).sync
                // No sync starts while the handler's sync is disabled.
                if (sync.isEnabled()) {
                    sync.messaging.startSyncIfNecessary()
                }
            }
            0x15 -> {
                (target as io.flutter.plugin.platform.t_2).e(false)
            }
            0x16 -> {
                (target as EventListeners).sendEvent(-1, io.flutter.plugin.editing.j_2(7))
            }
            0x17 -> {
                val o = target as TimeoutTracker
                // The threshold is 300,000 ms, five minutes. When it is crossed the component is
                // flagged and elapsed restarts from 0.
                if (o.elapsed >= 300_000L) {
                    ((o.owner.target) as FlaggedComponent).timedOut = true
                    o.elapsed = 0L
                }
            }
            0x18 -> (target as PendingResult).notImplemented()
            0x19 -> {
                (target as PluginController).refresh()
            }
            0x1a -> loadEmojiFont()
            0x1b -> {
                ExternalParser
                    .a(target as InputStream)
            }
            0x1c -> countDown()
            else -> {
                // Unknown tags land here: a HolderTask built from the holder is attached as a
                // listener on the holder's future.
                val source = target as ResourceHolder
                val task = HolderTask(source, 8)
                source.future.addListener(task)
            }
        }
    }

    /** Fetches the emoji font, builds its metadata and reports the result to the callback. */
    private fun loadEmojiFont() {
        val loader = target as FontMetadataLoader
        synchronized(loader.lock) {
            // The lock is released before the fetch, so the callback can be cleared while loading;
            // that is why the calls below use ?.
            if (loader.callback == null) return
        }
        try {
            val info = loader.fetchFont()
            val resultCode = info.resultCode
            if (resultCode == 2) {
                synchronized(loader.lock) {}
            }
            // Any nonzero code, 2 included, throws. The catch below turns it into onFailed and
            // cleanUp.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            // Trace sections nest: buildTypeface outside, then createFromFontInfo, then
            // MetadataRepo.create. Each finally closes one section, so begin and end calls stay
            // balanced when a step throws.
            val metadata = try {
                Trace.beginSection(
                    "EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface",
                )
                val context = loader.context
                val infos = arrayOf(info)
                Trace.beginSection(TraceLabels.label("TypefaceCompat.createFromFontInfo"))
                val tf: Typeface? = try {
                    TypefaceFactory.impl.createFromFontInfo(context, infos, 0)
                } finally {
                    Trace.endSection()
                }
                val headerBuffer = FontFiles.mapFile(loader.context, info.uri)
                // Both the typeface and the mapped file are required; if either is missing, the
                // load fails.
                if (headerBuffer == null || tf == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    ResourceHolder(tf, MetadataReader.read(headerBuffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            synchronized(loader.lock) {
                loader.callback?.onLoaded(metadata)
            }
            // cleanUp runs after success here and after failure in the catch. If onLoaded throws,
            // the catch also calls onFailed.
            loader.cleanUp()
        } catch (t: Throwable) {
            synchronized(loader.lock) {
                loader.callback?.onFailed(t)
            }
            loader.cleanUp()
        }
    }

    /** Counts one pending flush down and flushes once none remain. */
    private fun countDown() {
        val callback = target as CodecCallback
        synchronized(callback.lock) {
            // Once shut down, the callback ignores further count-downs.
            if (callback.shutDown) return
            // Example: a count of 2 drops to 1 and returns; 1 drops to 0 and flushes; 0 drops to
            // -1 and records an IllegalStateException without flushing.
            val remaining = --callback.pendingFlushCount
            if (remaining > 0L) return
            if (remaining < 0L) {
                val ise = IllegalStateException()
                // The inner lock is the same monitor already held, and re-entering it does not
                // block.
                synchronized(callback.lock) { callback.pendingException = ise }
                return
            }
            callback.flush()
        }
    }
}
