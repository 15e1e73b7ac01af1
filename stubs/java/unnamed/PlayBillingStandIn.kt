/*
 * STAND-IN for Google Play Billing (com.android.billingclient: BillingClient.queryPurchasesAsync and
 * launchBillingFlow), which is not served by Maven Central and needs the Play Store app. It knows no
 * purchases: every query answers unpaid, and a purchase flow ends as "billing unavailable". Nothing
 * here records a purchase: only test code may set it paid.
 */
package unnamed

object PlayBillingStandIn {
    /** One owned purchase, as Play Billing reports it: the product and its purchase token. */
    data class Purchase(val productId: String, val purchaseToken: String)

    private val purchases = mutableListOf<Purchase>()

    /** The purchases the store reports for this account: none. */
    @Synchronized
    fun queryPurchases(): List<Purchase> = purchases.toList()

    /** A purchase flow can't be run without the Play Store: it always ends unavailable. */
    fun launchPurchase(productId: String): Boolean = false
}
