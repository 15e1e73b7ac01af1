package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Pro entitlement. Pro is active only while the store reports a purchase of the Pro product;
 * the verified purchase is recorded in EntitlementStore, and the record is dropped when the store
 * no longer reports it. Callers read the same state as isPremium, isPro, isEntitled() and
 * proActive().
 */
class BillingRepository(context: Context) {
    private val entitlements = EntitlementStore(context)
    private val state = MutableStateFlow(false)

    val isPro: StateFlow<Boolean> = state.asStateFlow()
    val isPremium: StateFlow<Boolean> get() = isPro

    fun isEntitled(): StateFlow<Boolean> = isPro
    fun proActive(): StateFlow<Boolean> = isPro

    init {
        refresh()
    }

    /** Asks the store for the owned purchases again and updates the entitlement. */
    fun refresh() {
        val purchase = PlayBillingStandIn.queryPurchases().firstOrNull { it.productId == PRO_PRODUCT_ID }
        if (purchase == null) {
            runCatching { entitlements.clearStoredEntitlement() }
            state.value = false
            return
        }
        val digest = entitlements.sha256Hex(purchase.purchaseToken)
        runCatching {
            entitlements.saveRecord(
                EntitlementStore.EntitlementRecord(PRO_PRODUCT_ID, digest, System.currentTimeMillis()),
            )
        }
        state.value = true
    }

    /** Starts the purchase of Pro; returns false when the store can't run it. */
    fun purchasePro(): Boolean {
        val started = PlayBillingStandIn.launchPurchase(PRO_PRODUCT_ID)
        refresh()
        return started
    }

    companion object {
        const val PRO_PRODUCT_ID = "pro"
    }
}
