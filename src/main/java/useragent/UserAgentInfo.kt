/*
 * Pairs a user-agent value with the name of its source.
 */
package useragent

data class UserAgentInfo(val source: String, val value: String)
