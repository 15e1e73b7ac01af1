package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Bottom space a scrolling tab screen leaves so its last items clear the floating nav bar. */
val floatingNavClearance: Dp = 96.dp
