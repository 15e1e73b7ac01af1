package unnamed

import androidx.compose.runtime.State

/** What the Drive system picker hands its screen: the picker launch and the save progress. */
class DriveActions(val openPicker: () -> Unit, val progress: State<DriveThumbnail?>)
