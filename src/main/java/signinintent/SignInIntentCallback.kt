/*
 * Delivers a stored CredentialError to a SignInIntentCallback when invoked, in the same way as the
 * begin-sign-in adapter.
 */
package signinintent

import credential.CredentialError

fun interface SignInIntentCallback {
    fun onError(error: CredentialError)
}

class SignInIntentCallbackAdapter(private val callback: SignInIntentCallback, private val error: CredentialError, kind: Int) {
    fun invoke() = callback.onError(error)
}
