/*
 * Turns a BillingResult's integer response code into the name of the matching billing response
 * constant.
 */
package mapping

import com.android.billingclient.api.BillingResult

object BillingResultMapper {
    private val names = mapOf(
        -2 to "FEATURE_NOT_SUPPORTED", -1 to "SERVICE_DISCONNECTED", 0 to "OK", 1 to "USER_CANCELED",
        2 to "SERVICE_UNAVAILABLE", 3 to "BILLING_UNAVAILABLE", 4 to "ITEM_UNAVAILABLE", 5 to "DEVELOPER_ERROR",
        6 to "ERROR", 7 to "ITEM_ALREADY_OWNED", 8 to "ITEM_NOT_OWNED", 12 to "NETWORK_ERROR",
    )

    /**
     * Codes missing from the table, such as 9 or 13, come back as "ERROR", the same name as code
     * 6.
     */
    fun toStatus(result: BillingResult) = names[result.responseCode] ?: "ERROR"
}
