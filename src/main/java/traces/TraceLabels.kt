/*
 * Truncates to the first 127 characters, the platform's limit for trace section names; shorter
 * strings pass through unchanged.
 */
package traces

object TraceLabels {
    fun label(s: String) = s.take(127)
}
