/*
 * Plain data model for billing product details. Each item has nullable one-time offer data and
 * nullable subscription offers, and each subscription offer has an ordered list of pricing phases.
 * A snapshot bundles a status string with the found products and the missing product ids.
 * ProductDetailsNotifier hands a snapshot straight to a BillingCallbackHandler.
 */
package billing

import callbacks.BillingCallbackHandler
import com.android.billingclient.api.ProductDetails

data class ProductDetailsItem(
    val description: String,
    val name: String,
    val productId: String,
    val productType: ProductType,
    val title: String,
    val oneTimeOffer: PriceInfo?,
    val oneTimeOffers: List<PriceInfo>?,
    val subscriptionOffers: List<SubscriptionOffer>?,
)

/**
 * Prices are in micros, millionths of the currency unit, so 1990000 means 1.99 in currencyCode.
 */
data class PriceInfo(val priceMicros: Long, val formattedPrice: String, val currencyCode: String)

/**
 * billingPeriod is an ISO 8601 duration string such as P1M, and billingCycleCount is the number of
 * such periods the phase lasts.
 */
data class PricingPhaseInfo(
    val billingCycleCount: Int,
    val recurrenceMode: RecurrenceMode,
    val priceMicros: Long,
    val billingPeriod: String,
    val formattedPrice: String,
    val currencyCode: String,
)

data class InstallmentPlan(val commitmentPaymentsCount: Int, val subsequentCommitmentPaymentsCount: Int)

data class SubscriptionOffer(
    val basePlanId: String,
    val offerId: String?,
    val offerToken: String,
    val offerTags: List<String>,
    val pricingPhases: List<PricingPhaseInfo>,
    val installmentPlan: InstallmentPlan?,
)

enum class ProductType { INAPP, SUBS }

enum class RecurrenceMode { INFINITE_RECURRING, FINITE_RECURRING, NON_RECURRING }

data class MissingProduct(val productId: String)

data class ProductDetailsSnapshot(val status: String, val products: List<ProductDetailsItem>, val missingProducts: List<MissingProduct>)

class BillingRepository {
    /**
     * Caches the billing library's ProductDetails objects under string keys.
     */
    val productDetailsCache = HashMap<String, ProductDetails>()
}

object ProductDetailsNotifier {
    fun dispatch(snapshot: ProductDetailsSnapshot, handler: BillingCallbackHandler) = handler.onProductDetails(snapshot)
}
