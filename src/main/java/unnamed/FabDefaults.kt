package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Default tokens for a floating action button
 */
public object FabDefaults {

	/** Default token for a FAB */
	public val fabSize: Dp = 56.0f.dp

	/** Default token for FAB shape: [ShapeKey.CornerLarge] */
	public val fabShape: ShapeKey = ShapeKey.CornerLarge

	/** Default token for a FAB size */
	public val largeFabSize: Dp = 56.0f.dp

	/** Default token for the FAB icon size */
	public val iconSize: Dp = 24.0f.dp
}
