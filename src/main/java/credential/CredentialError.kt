/*
 * Sealed hierarchy of credential failures, so a when expression over CredentialError can cover its
 * subclasses without an else branch; each subclass carries only a message.
 */
package credential

sealed class CredentialError(message: String) : Exception(message)

class CredentialCancelledError(message: String) : CredentialError(message)

class CredentialInterruptedError(message: String) : CredentialError(message)

class NoCredentialError(message: String) : CredentialError(message)

class UnknownCredentialError(message: String) : CredentialError(message)
