package unnamed

/** The onboarding pages, in the order they show. */
enum class OnboardingStep {
    WELCOME,
    FEATURES,
    PRO,
    ACCESS,
}
