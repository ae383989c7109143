// Stand-in for Firebase's precondition helper (outside code).
package l7

object y_2 {
    @JvmStatic
    fun f(value: String?, message: Any): String {
        if (value.isNullOrEmpty()) throw IllegalArgumentException(message.toString())
        return value
    }
}
