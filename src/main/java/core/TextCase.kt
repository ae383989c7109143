/*
 * Upper-cases with Locale.US, so the result does not change with the device locale; under a
 * Turkish locale, for example, i would become a dotted capital.
 */
package core

import java.util.Locale

object TextCase {
    fun upperInvariant(s: String) = s.uppercase(Locale.US)
}
