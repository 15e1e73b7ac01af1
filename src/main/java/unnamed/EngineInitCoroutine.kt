/*
 * Delegates to the owner's initEngine, returning its nullable TextToSpeech engine.
 */
package unnamed

import android.speech.tts.TextToSpeech

suspend fun openEngine(owner: DeviceReadAloud): TextToSpeech? = owner.initEngine()
