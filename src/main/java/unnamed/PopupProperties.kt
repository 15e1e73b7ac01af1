package unnamed

import androidx.compose.ui.window.SecureFlagPolicy

import android.os.IBinder
import android.view.WindowManager

/**
 * Window properties of a popup.
 *
 * @param focusable Indicates if the popup can grab the focus.
 * @param dismissOnBackPress Whether the popup can be dismissed by pressing the back button.
 * @param dismissOnClickOutside Whether the popup can be dismissed by clicking outside the
 * popup's bounds.
 * @param securePolicy Indicates whether the screen security policy should be applied to this popup.
 * @param excludeFromSystemGesture Whether the popup is excluded from system gesture handling.
 * @param clippingEnabled Indicates whether the popup should be clipped.
 * @param usePlatformDefaultWidth Indicates if the popup's width should be set to fill the
 * screen's width.
 * @param windowType Layout type of popup's window.
 * @param windowToken Window token of the popup's window, or null.
 *
 * @constructor Creates a [PopupProperties] object with provided parameters. By default, the popup
 * can be dismissed by clicking outside or pressing the back button, is non-focusable and
 * inherits the secure policy.
 */
class PopupProperties(
    /**
     * Window flags of the popup.
     */
    val flags: Int,
    /**
     * Indicates whether the screen security policy should be inherited by the popup.
     */
    val inheritSecurePolicy: Boolean,
    /**
     * Whether the popup can be dismissed by pressing the back button.
     */
    val dismissOnBackPress: Boolean,
    /**
     * Whether the popup can be dismissed by clicking outside the popup's bounds.
     */
    val dismissOnClickOutside: Boolean,
    /**
     * Whether the popup is excluded from system gesture handling (e.g. back swipe).
     */
    val excludeFromSystemGesture: Boolean,
    /**
     * Indicates if the popup's width should be set to fill the screen's width.
     */
    val usePlatformDefaultWidth: Boolean,
    /**
     * [WindowManager.LayoutParams.type]
     */
    val windowType: Int,

    /**
     * The window token of the popup's window.
     */
    val windowToken: IBinder?
) {
    /**
     * Keeps the parameter list without usePlatformDefaultWidth. Passing usePlatformDefaultWidth =
     * false by name sends the call to the full constructor, which supplies the default window type
     * and a null token.
     */
    constructor(
        focusable: Boolean = false,
        dismissOnBackPress: Boolean = true,
        dismissOnClickOutside: Boolean = true,
        securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
        excludeFromSystemGesture: Boolean = true,
        clippingEnabled: Boolean = true
    ) : this(
        focusable = focusable,
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        securePolicy = securePolicy,
        excludeFromSystemGesture = excludeFromSystemGesture,
        clippingEnabled = clippingEnabled,
        usePlatformDefaultWidth = false
    )

    /**
     * Creates a [PopupProperties] object with provided parameters. By default, the popup
     * can be dismissed by clicking outside or pressing the back button, is non-focusable and
     * inherits the secure policy.
     *
     * @param focusable Indicates if the popup can grab the focus.
     * @param dismissOnBackPress Whether the popup can be dismissed by pressing the back button.
     * @param dismissOnClickOutside Whether the popup can be dismissed by clicking outside the
     * popup's bounds.
     * @param securePolicy Indicates whether the screen security policy should be applied to this
     * popup.
     * @param excludeFromSystemGesture Whether the popup is excluded from system gesture handling.
     * @param clippingEnabled Indicates whether the popup should be clipped.
     * @param usePlatformDefaultWidth Indicates if the popup's width should be set to fill the
     * screen's width.
     * @param windowType Layout type of the popup's window.
     * @param windowToken Window token of the popup's window, or null.
     */
    constructor(
        focusable: Boolean = false,
        dismissOnBackPress: Boolean = true,
        dismissOnClickOutside: Boolean = true,
        securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
        excludeFromSystemGesture: Boolean = true,
        clippingEnabled: Boolean = true,
        usePlatformDefaultWidth: Boolean = false,
        windowType: Int = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
        windowToken: IBinder? = null
    ) : this(
        flags = flagsFor(
            focusable = focusable,
            securePolicy = securePolicy,
            clippingEnabled = clippingEnabled
        ),
        inheritSecurePolicy = securePolicy == SecureFlagPolicy.Inherit,
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        excludeFromSystemGesture = excludeFromSystemGesture,
        usePlatformDefaultWidth = usePlatformDefaultWidth,
        windowType = windowType,
        windowToken = windowToken
    )

    /**
     * Secure policy is fixed to Inherit and system gesture exclusion to true, so only focus,
     * dismissal and clipping can be chosen here.
     */
    @ExperimentalApi
    constructor(
        focusable: Boolean = false,
        dismissOnBackPress: Boolean = true,
        dismissOnClickOutside: Boolean = true,
        clippingEnabled: Boolean = true
    ) : this(
        focusable = focusable,
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        securePolicy = SecureFlagPolicy.Inherit,
        excludeFromSystemGesture = true,
        clippingEnabled = clippingEnabled
    )

    /**
     * Passes the same window type and null token the full constructor would default to. Changing a
     * default there does not reach this overload.
     */
    constructor(
        focusable: Boolean = false,
        dismissOnBackPress: Boolean = true,
        dismissOnClickOutside: Boolean = true,
        clippingEnabled: Boolean = true,
        usePlatformDefaultWidth: Boolean = false
    ) : this(
        focusable = focusable,
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        securePolicy = SecureFlagPolicy.Inherit,
        excludeFromSystemGesture = true,
        clippingEnabled = clippingEnabled,
        usePlatformDefaultWidth = usePlatformDefaultWidth,
        windowType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
        windowToken = null
    )

    /**
     * True unless [WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS] is set in [flags].
     */
    val isClippingEnabled: Boolean
        get() = ((flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0)

    /**
     * Compares the stored properties only. focusable, securePolicy and clippingEnabled count only
     * through the flags built from them, so equal settings given to different constructors compare
     * equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PopupProperties) return false
        if (flags != other.flags) return false
        if (inheritSecurePolicy != other.inheritSecurePolicy) return false
        if (dismissOnBackPress != other.dismissOnBackPress) return false
        if (dismissOnClickOutside != other.dismissOnClickOutside) return false
        if (excludeFromSystemGesture != other.excludeFromSystemGesture) return false
        if (usePlatformDefaultWidth != other.usePlatformDefaultWidth) return false
        if (windowType != other.windowType) return false
        if (windowToken != other.windowToken) return false

        return true
    }

    /**
     * Must use the same properties as equals, or equal instances could hash differently. A null
     * windowToken adds 0.
     */
    public override fun hashCode(): Int {
        var result = flags
        result = 31 * result + inheritSecurePolicy.hashCode()
        result = 31 * result + dismissOnBackPress.hashCode()
        result = 31 * result + dismissOnClickOutside.hashCode()
        result = 31 * result + excludeFromSystemGesture.hashCode()
        result = 31 * result + usePlatformDefaultWidth.hashCode()
        result = 31 * result + windowType
        result = 31 * result + (windowToken?.hashCode() ?: 0)
        return result
    }
}
