package unnamed

import kotlinx.coroutines.flow.StateFlow

/** Pro state for screens that ask proStatus().isPro() or featureAccess().check(feature). */
class ProStatus(private val billing: BillingRepository) {
    fun isPro(): StateFlow<Boolean> = billing.isPro

    fun check(feature: ProFeature): FeatureAccess =
        if (billing.isPro.value) FeatureAccess(true, null)
        else FeatureAccess(false, "${feature.title} is a Pro feature.")
}
