/*
 * Tracks the single current text input session on top of a PlatformTextInputService. startInput
 * and restartInput each start the platform input and publish a new TextInputSession in an atomic
 * reference. stopInput clears that reference unconditionally. stopInputForSession stops input only
 * if the given session is still the current one.
 */
package unnamed

import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.TextInputSession

import java.util.concurrent.atomic.AtomicReference

@TextInputApi
open class TextInputSessionManager(
    val platformTextInputService: PlatformTextInputService
) {
    @JvmField
    val currentSession: AtomicReference<TextInputSession?> = AtomicReference<TextInputSession?>(null)

    fun getCurrentSession(): TextInputSession? {
        return currentSession.get()
    }

    @TextInputApi
    fun showKeyboard() {
        platformTextInputService.showSoftwareKeyboard()
    }

    @TextInputApi
    fun hideKeyboard() {
        // Hiding is skipped when no session is current, whereas showKeyboard calls the platform
        // unconditionally.
        if (this.getCurrentSession() != null) {
            platformTextInputService.hideSoftwareKeyboard()
        }
    }

    open fun startInput(
        value: EditableTextValue,
        imeOptions: ImeOptions,
        onEditCommand: (List<EditCommand>) -> Unit,
        onImeActionPerformed: (ImeAction) -> Unit
    ): TextInputSession {
        platformTextInputService.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
        val newSession = TextInputSession(this, platformTextInputService)
        currentSession.set(newSession)
        return newSession
    }

    fun restartInput() {
        platformTextInputService.restartInput()
        val newSession = TextInputSession(this, platformTextInputService)
        // The new session replaces the current one, so any earlier session object no longer
        // matches in stopInputForSession.
        currentSession.set(newSession)
    }

    fun stopInput() {
        currentSession.set(null)
        platformTextInputService.stopInput()
    }

    open fun stopInputForSession(session: TextInputSession) {
        // compareAndSet matches by identity, so a stale session that a later startInput replaced
        // cannot stop its successor's input.
        if (currentSession.compareAndSet(session, null)) {
            platformTextInputService.stopInput()
        }
    }
}
