/*
 * Wraps a SecretKey and exposes it only through key().
 */
package crypto

import javax.crypto.SecretKey

class KeyEntry(private val key: SecretKey) {
    fun key() = key
}
