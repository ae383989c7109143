/*
 * Single-method callback that receives a ProductDetailsSnapshot; because it is a fun interface, a
 * lambda can implement it.
 */
package callbacks

import billing.ProductDetailsSnapshot

fun interface BillingCallbackHandler {
    fun onProductDetails(snapshot: ProductDetailsSnapshot)
}
