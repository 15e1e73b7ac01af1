/*
 * buttonPreview nests sectionPreview, which renders QuickActionsContent, inside GlanceTheme, and
 * emptyPreview draws nothing.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.size

/**
 * Composable-лямбды виджетов без захваченных значений, создаваемые один раз.
 */
internal object FyloWidgetsSingletons {
	/**
	 * The tint comes from GlanceTheme.colors, so it follows whichever theme encloses the call.
	 */
	val iconPreview: @Composable (() -> Unit) = {
		Image(
			provider = ImageProvider(R.drawable.widget_icon),
			contentDescription = null,
			modifier = GlanceModifier.size(16.dp),
			colorFilter = ColorFilter.tint(GlanceTheme.colors.primary)
		)
	}

	val emptyPreview: @Composable (() -> Unit) = { }

	val sectionPreview: @Composable (() -> Unit) = { QuickActionsContent() }

	/**
	 * Passes the stored sectionPreview itself as content, so no new lambda is made.
	 */
	val buttonPreview: @Composable (() -> Unit) = { GlanceTheme(content = sectionPreview) }
}
