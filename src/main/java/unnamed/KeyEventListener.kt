/*
 * A FocusNode that receives key press and release events, each returning a Boolean.
 */
package unnamed

import android.view.KeyEvent

internal interface KeyEventListener : FocusNode {
    fun onKeyDown(event: KeyEvent): Boolean
    fun onKeyUp(event: KeyEvent): Boolean
}
