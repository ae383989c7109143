// Stand-in for the billing client's result and product details classes (outside code).
package com.android.billingclient.api

/**
 * This stub holds only the response code, while the library's BillingResult also carries a debug
 * message.
 */
class BillingResult(val responseCode: Int)

class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
    val name: String,
    val description: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
    val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails?>?,
) {
    val oneTimePurchaseOfferDetails get() = oneTimePurchaseOfferDetailsList?.firstOrNull()

    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

    class PricingPhase(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
        val recurrenceMode: Int,
    )

    class PricingPhases(val pricingPhaseList: List<PricingPhase?>)

    class InstallmentPlanDetails(
        val installmentPlanCommitmentPaymentsCount: Int,
        val subsequentInstallmentPlanCommitmentPaymentsCount: Int,
    )

    class SubscriptionOfferDetails(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val pricingPhases: PricingPhases,
        val offerTags: List<String>,
        val installmentPlanDetails: InstallmentPlanDetails?,
    )
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>?, val unfetchedProductList: List<UnfetchedProduct>?)

class UnfetchedProduct(val productId: String)
