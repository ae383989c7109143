/*
 * Pairs an exception message with an ApiStatus that holds an integer status code.
 */
package api

class ApiStatus(val code: Int)

class ApiFailure(val status: ApiStatus, message: String) : Exception(message)
