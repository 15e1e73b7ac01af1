/*
 * Holds window and input conditions in Compose mutable states: window info, locale, keyboard
 * layout, focus, IME visibility and hardware-keyboard presence. Initial values come from the
 * constructor arguments and the input manager, and each setter replaces one state, so snapshot
 * readers see the change.
 */
package unnamed

import androidx.compose.ui.platform.WindowInfo

import android.content.Context
import android.hardware.input.InputManager
import androidx.compose.runtime.mutableStateOf

internal class WindowInputState(
    context: Context,
    inputManager: InputManager,
    windowInfo: WindowInfo,
    imeVisibility: Boolean,
) : InputState {
    private val packageManager = context.packageManager

    private val _windowInfo = mutableStateOf(windowInfo)

    /**
     * The starting locale is parsed from the system default's current tag, the same way setLocale
     * parses its argument.
     */
    private val _locale = mutableStateOf(LocaleTags.fromTag(LocaleTags.systemDefault.currentTag()))

    /**
     * The starting layout is read from the input manager once; later changes arrive only through
     * setKeyboardLayout.
     */
    private val _keyboardLayout = mutableStateOf(KeyboardLayouts.fromName(InputManagerUtils.keyboardLayout(inputManager)))

    private val _isFocused = mutableStateOf(false)

    private val _imeVisible = mutableStateOf(imeVisibility)

    private val _isHardwareKeyboard = mutableStateOf(InputManagerUtils.isHardwareKeyboard(inputManager))

    fun setFocused(value: Boolean) {
        _isFocused.value = value
    }

    fun setImeVisible(value: Boolean) {
        _imeVisible.value = value
    }

    fun setWindowInfo(value: WindowInfo) {
        _windowInfo.value = value
    }

    /**
     * The raw tag string is parsed by LocaleTags.fromTag before storing.
     */
    fun setLocale(value: String) {
        _locale.value = LocaleTags.fromTag(value)
    }

    /**
     * The layout name is parsed by KeyboardLayouts.fromName before storing.
     */
    fun setKeyboardLayout(value: String) {
        _keyboardLayout.value = KeyboardLayouts.fromName(value)
    }

    fun setHardwareKeyboard(value: Boolean) {
        _isHardwareKeyboard.value = value
    }
}
