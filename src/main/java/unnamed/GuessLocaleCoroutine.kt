package unnamed

import java.util.Locale

/**
 * Guesses the [Locale] of [request]'s [ReadAloud.LookupRequest.text].
 */
suspend fun guessLocale(request: ReadAloud.LookupRequest): Locale =
        LanguageDetector.detect(request.text)
