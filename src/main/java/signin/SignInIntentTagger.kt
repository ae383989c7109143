/*
 * A fixed set of integer status codes; any code outside the set is not retryable.
 */
package signin

object SignInIntentTagger {
    val retryableCodes = setOf(7, 14, 15)
}
