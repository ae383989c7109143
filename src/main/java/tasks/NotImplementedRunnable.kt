/*
 * Always throws NotImplementedError naming the holder's class and the kind, for example
 * "java.lang.String kind 3".
 */
package tasks

class NotImplementedRunnable(val holder: Any, val kind: Int) : Runnable {
    override fun run() = throw NotImplementedError("${holder.javaClass.name} kind $kind")
}
