/*
 * Contract for failing an operation with the given exception as its credential error.
 */
package tasks

interface CredentialFailureHandler {
    fun failWithCredentialError(params: Exception)
}
