/*
 * Delivers a stored CredentialError to a CredentialCallback when the adapter is invoked.
 */
package beginsignin

import credential.CredentialError

fun interface CredentialCallback {
    fun onError(error: CredentialError)
}

class CredentialCallbackAdapter(private val callback: CredentialCallback, private val error: CredentialError, kind: Int) {
    fun invoke() = callback.onError(error)
}
