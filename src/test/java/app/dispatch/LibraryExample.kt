/*
 * Runs one small worked example per library and prints each result instead of asserting it. The
 * examples are a modular inverse and a Morton spread from cyvidor, a PrefsQueue written back to
 * preferences through DispatchTask case 0, and three steps pushed through a SerialExecutor on a
 * one-thread pool.
 */
package app.dispatch

import concurrent.SerialExecutor
import cyvidor.ModInverse
import cyvidor.Morton
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The libraries' example: cyvidor's arithmetic and app.dispatch's tasks, each printing a result. */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun example() {
        val inverse = IntArray(1)
        ModInverse.modInverse(intArrayOf(7), intArrayOf(3), inverse)
        println("cyvidor: 3^-1 mod 7 = ${inverse[0]}; Morton.spreadBits(11) = ${Morton.spreadBits(11)}")

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("example", 0)
        val queue = PrefsQueue(prefs, "queue", ",").apply { items.addAll(listOf("a", "b", "c")) }
        DispatchTask(queue, 0).run()
        println("app.dispatch: PrefsQueue written as \"${prefs.getString("queue", null)}\"")

        val pool = Executors.newSingleThreadExecutor()
        // StringBuffer is synchronized, so appends made on the pool thread are seen by the polling
        // loop on the test thread.
        val order = StringBuffer()
        val serial = SerialExecutor(pool)
        listOf("1", "2", "3").forEach { step -> serial.execute { order.append(step) } }
        // Polls until all three steps have run, so the printed order is complete before the pool
        // shuts down.
        while (order.length < 3) Thread.sleep(10)
        pool.shutdown()
        println("app.dispatch: SerialExecutor ran $order")
    }
}
