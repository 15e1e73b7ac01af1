package unnamed

/**
 * Test code alone records purchases: the billing stand-in has no way to be set paid, so this
 * reaches its private purchase list through reflection, under the same lock its members take.
 */
object TestPurchases {
    @Suppress("UNCHECKED_CAST")
    private fun purchases(): MutableList<PlayBillingStandIn.Purchase> {
        val field = PlayBillingStandIn::class.java.getDeclaredField("purchases").apply { isAccessible = true }
        return field.get(PlayBillingStandIn) as MutableList<PlayBillingStandIn.Purchase>
    }

    fun record(productId: String, purchaseToken: String) = synchronized(PlayBillingStandIn) {
        purchases() += PlayBillingStandIn.Purchase(productId, purchaseToken)
    }

    fun clear() = synchronized(PlayBillingStandIn) { purchases().clear() }
}
