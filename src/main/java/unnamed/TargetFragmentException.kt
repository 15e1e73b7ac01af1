/*
 * An exception that names the fragment whose target fragment was requested.
 */
package unnamed

import androidx.fragment.app.Fragment

class TargetFragmentException(fragment: Fragment) : FragmentStateException(fragment, "Attempting to get target fragment from fragment $fragment")
