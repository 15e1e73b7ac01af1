package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.elmedor.fylofilemanager.MainActivity
import com.elmedor.fylofilemanager.R

/** Size buckets offered to the launcher by the widgets in this file. */
internal val SmallSize = DpSize(120.dp, 120.dp)
/**
 * WideSize and LargeSize share the 250 dp width. Against the thresholds below, WideSize's width
 * alone is enough to turn on tile labels, while only LargeSize's 250 dp height passes the 160, 180
 * and 200 dp height cut-offs.
 */
internal val WideSize = DpSize(250.dp, 120.dp)
internal val LargeSize = DpSize(250.dp, 250.dp)

/** Storage card: used percentage, free space, usage bar and, on tall cells, a Used/Free split. */
@Composable
internal fun StorageContent(info: StorageInfo) {
    val context = LocalContext.current
    // At the 120 dp buckets this is false, giving the compact layout: a 24 sp headline and no
    // Used/Free legend. A 250 dp height turns on the 30 sp headline and the legend row.
    val showDotLegend = LocalSize.current.height >= 160.dp
    // The whole card is one click target that opens the analyzer route, so a tap anywhere on it
    // lands here.
    Column(
        modifier = GlanceModifier.fillMaxSize().background(GlanceTheme.colors.surface).cornerRadius(24.dp)
            .padding(16.dp).clickable(createShortcutAction(context, "analyzer")),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = GlanceModifier.size(28.dp).cornerRadius(14.dp)
                    .background(GlanceTheme.colors.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    provider = ImageProvider(R.drawable.widget_ic_storage),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer),
                    modifier = GlanceModifier.size(14.dp),
                )
            }
            Spacer(modifier = GlanceModifier.width(8.dp))
            Text(
                text = "Storage",
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            // The weighted spacer takes all leftover row width, which pushes the percentage to the
            // right edge whatever the title's length.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Text(
                text = "${info.usedPercent}%",
                style = TextStyle(
                    color = GlanceTheme.colors.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        Spacer(modifier = GlanceModifier.height(12.dp))
        // The large headline shows free space, not used space; the used share appears only as the
        // percentage and the bar.
        Text(
            text = FormatHelper.formatFileSize(info.freeBytes),
            style = TextStyle(
                color = GlanceTheme.colors.onSurface,
                fontSize = if (showDotLegend) 30.sp else 24.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Text(
            text = "free of " + FormatHelper.formatFileSize(info.totalBytes),
            style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp),
        )
        Spacer(modifier = GlanceModifier.height(10.dp))
        // The bar fill comes from usedFraction, and the header text comes from usedPercent, so
        // both views of usage are read from StorageInfo.
        LinearProgressIndicator(
            progress = info.usedFraction,
            modifier = GlanceModifier.fillMaxWidth().height(10.dp).cornerRadius(6.dp),
            color = GlanceTheme.colors.primary,
            backgroundColor = GlanceTheme.colors.secondary,
        )
        if (showDotLegend) {
            Spacer(modifier = GlanceModifier.height(14.dp))
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                // Both cells get equal weight, so Used and Free each take half the row however
                // long their formatted values are.
                StorageStatCell(
                    true,
                    "Used",
                    FormatHelper.formatFileSize(info.usedBytes),
                    GlanceModifier.defaultWeight(),
                )
                StorageStatCell(
                    false,
                    "Free",
                    FormatHelper.formatFileSize(info.freeBytes),
                    GlanceModifier.defaultWeight(),
                )
            }
        }
    }
}

/**
 * Renders one legend entry: a small dot and label on one line, with the bold value beneath them.
 * The caller's modifier decides the cell's share of the row.
 */
@Composable
private fun StorageStatCell(
        used: Boolean,
        label: String,
        value: String,
        modifier: GlanceModifier,
) {
    // The dot uses the same colours as the usage bar: primary for used, secondary for free.
    val dotColor = if (used) GlanceTheme.colors.primary else GlanceTheme.colors.secondary
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty 9 dp box with 4 dp corners draws the dot; it has no content, only a
            // background.
            Box(
                modifier = GlanceModifier.size(9.dp).cornerRadius(4.dp).background(dotColor),
            ) {}
            Spacer(modifier = GlanceModifier.width(6.dp))
            Text(
                text = label,
                style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp),
            )
        }
        Spacer(modifier = GlanceModifier.height(2.dp))
        Text(
            text = value,
            style = TextStyle(
                color = GlanceTheme.colors.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/** 2×2 action grid: Search / Recent / Storage / Vault. */
@Composable
internal fun QuickActionsContent() {
    val size = LocalSize.current
    // Labels need only one roomy dimension. At 120×120 both tests fail and the tiles are
    // icon-only, while at 250×120 the width test passes.
    val showLabels = size.width >= 200.dp || size.height >= 180.dp
    // The Fylo heading needs 200 dp of height, so of the three buckets only 250×250 shows it.
    val showFyloLabel = size.height >= 200.dp
    Column(
        modifier = GlanceModifier.fillMaxSize()
            .background(GlanceTheme.colors.surface).cornerRadius(24.dp).padding(12.dp),
    ) {
        if (showFyloLabel) {
            Text(
                text = "Fylo",
                modifier = GlanceModifier
                    .padding(start = 4.dp, bottom = 6.dp),
                style = TextStyle(
                    color = GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        // Both tile rows carry defaultWeight in the column, so they split evenly the height left
        // after the optional heading and the 8 dp gap.
        Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
            QuickTile(
                "search",
                WidgetIcons.search,
                "Search",
                showLabels,
                GlanceModifier.defaultWeight().fillMaxHeight(),
            )
            Spacer(modifier = GlanceModifier.width(8.dp))
            QuickTile(
                "recent",
                WidgetIcons.recent,
                "Recent",
                showLabels,
                GlanceModifier.defaultWeight().fillMaxHeight(),
            )
        }
        Spacer(modifier = GlanceModifier.height(8.dp))
        Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
            // This tile opens the same analyzer route as a tap on the storage card.
            QuickTile(
                "analyzer",
                WidgetIcons.vault,
                "Storage",
                showLabels,
                GlanceModifier.defaultWeight().fillMaxHeight(),
            )
            Spacer(modifier = GlanceModifier.width(8.dp))
            QuickTile(
                "vault",
                WidgetIcons.vaultLock,
                "Vault",
                showLabels,
                GlanceModifier.defaultWeight().fillMaxHeight(),
            )
        }
    }
}

/** One clickable tile: the icon, with the label below it when [showLabel] is set. */
@Composable
private fun QuickTile(
        routeId: String,
        @DrawableRes iconRes: Int,
        label: String,
        showLabel: Boolean,
        modifier: GlanceModifier,
) {
    val context = LocalContext.current
    // The click handler sits on the weighted box itself, so the tile's whole area is tappable, not
    // just the icon.
    Box(
        modifier = modifier
            .background(GlanceTheme.colors.primaryContainer)
            .cornerRadius(18.dp)
            .clickable(createShortcutAction(context, routeId)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label doubles as the content description, so the tile stays described for
            // accessibility services even when showLabel is false and no text is drawn.
            Image(
                provider = ImageProvider(iconRes),
                contentDescription = label,
                modifier = GlanceModifier.size(26.dp),
                colorFilter = ColorFilter.tint(GlanceTheme.colors.onPrimaryContainer),
            )
            if (showLabel) {
                Spacer(modifier = GlanceModifier.height(4.dp))
                Text(
                    text = label,
                    style = TextStyle(
                        color = GlanceTheme.colors.onPrimaryContainer,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

/** Opens [MainActivity] on the shortcut route [routeId]. */
private fun createShortcutAction(context: Context, routeId: String): Action {
    // The intent targets the activity class explicitly; the action and the data URI mark this
    // launch as a shortcut and carry the route to the activity.
    val intent = Intent(context, MainActivity::class.java)
    intent.setAction("com.elmedor.fylofilemanager.action.SHORTCUT")
    intent.setData(Uri.parse("fylo://shortcut/" + routeId))
    // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
    intent.addFlags(335544320)
    // Glance fires this intent when the view is tapped; a new intent is built for every tile on
    // every composition.
    return actionStartActivity(intent)
}

/** Reads used and total bytes of external storage (or `/data`), or zeros if that fails. */
internal fun readStorageInfo(): StorageInfo {
    // runCatching turns any exception from StatFs, such as one from an unusable path, into a 0/0
    // result, so callers never see a throw and must cope with zero totals.
    return runCatching {
        // If the external storage directory comes back null, the /data partition is measured
        // instead.
        val path = Environment.getExternalStorageDirectory()?.path ?: "/data"
        val fs = StatFs(path)
        val total = fs.blockCountLong * fs.blockSizeLong
        // availableBlocksLong counts only the blocks open to apps, so any blocks the filesystem
        // reserves end up counted as used on the next line.
        val available = fs.availableBlocksLong * fs.blockSizeLong
        // Example: 1,000 blocks of 4,096 bytes with 250 available gives a total of 4,096,000 and a
        // used figure of 3,072,000. The coercion stops used from dropping below zero.
        StorageInfo((total - available).coerceAtLeast(0L), total)
    }.getOrDefault(StorageInfo(0L, 0L))
}

/** The 2x2 quick-actions widget: Search, Recent, Storage and Vault tiles. */
class QuickActionsWidget : GlanceAppWidget() {
    /**
     * In responsive mode Glance composes the content once per listed size, and the launcher shows
     * the best fit, so LocalSize inside equals one of these three buckets.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(setOf(SmallSize, WideSize, LargeSize))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The content lambda comes from FyloWidgetsSingletons.sectionPreview. Wrapping it in
        // GlanceTheme lets the GlanceTheme.colors lookups resolve to the theme's palette.
        provideContent { GlanceTheme(content = FyloWidgetsSingletons.sectionPreview) }
    }
}

class StorageWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The widget is created once, as a property of the receiver, and is reused for every update
     * the receiver passes on.
     */
    override val glanceAppWidget: GlanceAppWidget = StorageWidget()
}

class QuickActionsWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * This receiver pairs the system's widget broadcasts with QuickActionsWidget, in the same way
     * StorageWidgetReceiver does for its widget.
     */
    override val glanceAppWidget: GlanceAppWidget = QuickActionsWidget()
}
