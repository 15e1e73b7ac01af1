/*
 * Shows one storage volume as a clickable elevated card. The card holds a usage ring with percent
 * text, a shaped icon badge for the volume's kind, its label, free-space or access-mode lines, and
 * an end chevron. The two VolumeKind extensions supply the badge's icon and clip polygon. A volume
 * whose totalBytes is zero or less counts as having no usage data, so the ring, the percent text
 * and both lines switch to their fallbacks.
 */
package unnamed

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.MaterialShapes
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.graphics.shapes.RoundedPolygon

/**
 * An exhaustive when, so a new VolumeKind fails to compile until it gets an icon; INTERNAL and
 * APP_PRIVATE share one.
 */
fun VolumeKind.storageTypeIcon(): ImageVector =
    when (this) {
        VolumeKind.INTERNAL -> Icons.Filled.PhoneAndroid
        VolumeKind.APP_PRIVATE -> Icons.Filled.PhoneAndroid
        VolumeKind.SD_CARD -> Icons.Filled.SdCard
        VolumeKind.USB_OTG -> Icons.Filled.Usb
        VolumeKind.DOCUMENT_PROVIDER -> Icons.Filled.FolderOpen
    }

/**
 * Returns a RoundedPolygon that StorageCard converts with toShape() to clip the 28dp kind badge.
 * The when is exhaustive; INTERNAL, APP_PRIVATE and DOCUMENT_PROVIDER all get Cookie4Sided.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
fun VolumeKind.storageTypeTint(): RoundedPolygon =
    when (this) {
        VolumeKind.INTERNAL -> MaterialShapes.Cookie4Sided
        VolumeKind.APP_PRIVATE -> MaterialShapes.Cookie4Sided
        VolumeKind.SD_CARD -> MaterialShapes.Bun
        VolumeKind.USB_OTG -> MaterialShapes.Ghostish
        VolumeKind.DOCUMENT_PROVIDER -> MaterialShapes.Cookie4Sided
    }

/**
 * Storage card with a usage ring, the volume name, free space or access mode,
 * and a chevron that nudges while pressed.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun StorageCard(
    volume: VolumeInfo,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = true,
    brush: Shape? = null,
) {
    // The remembered source survives recomposition and is shared by animatePressScale,
    // pressFeedback, clickable and collectIsPressedAsState, so every press effect follows the same
    // touch.
    val interactionSource = remember { MutableInteractionSource() }
    val pressScale = animatePressScale(interactionSource)
    // Only a positive total counts as usage; with a zero total, usageFraction's float division
    // would give NaN or infinity.
    val hasUsage = volume.totalBytes > 0L
    val usedBytes = volume.totalBytes - volume.freeBytes
    // Example: totalBytes 64 GB and freeBytes 16 GB give usedBytes 48 GB and a usageFraction of
    // 0.75.
    val usageFraction = if (hasUsage) usedBytes.toFloat() / volume.totalBytes else 0f

    // Volumes without a known size show a full ring.
    val ringProgress by animateFloatAsState(
        targetValue = if (hasUsage) usageFraction else 1.0f,
        animationSpec = MaterialTheme.motionScheme.slowSpatialSpec(),
        label = "usageRing",
    )
    val trackColor = MaterialTheme.colorScheme.surfaceContainerHighest
    val progressColor = MaterialTheme.colorScheme.primary
    // toInt truncates, so 0.756 becomes 75, not 76. Without usage this is 0, but percentText
    // ignores it.
    val percent = (usageFraction * 100.0f).toInt()
    val percentText = if (hasUsage) "$percent%" else "SAF"
    val pressed by interactionSource.collectIsPressedAsState()
    // Slides the chevron 4dp while pressed and back to 0 on release, using the theme's fast
    // spatial spec.
    val chevronOffset by animateDpAsState(
        targetValue = if (pressed) 4.dp else 0.dp,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "chevronNudge",
    )

    // clickable passes indication = null, so there is no default ripple. Press visuals come only
    // from pressScale and pressFeedback, which read the same interactionSource.
    ElevatedCard(
        modifier = modifier
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .pressFeedback(interactionSource, AppShapes.card)
            .clip(AppShapes.card)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
    ) {
        Row(
            modifier = Modifier.padding(Spacing.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(Spacing.cardPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Box children draw in order: the optional 64dp backdrop first, then the 72dp ring,
            // then the centred percent text on top.
            Box(contentAlignment = Alignment.Center) {
                // brush is used only as a clip shape for a tinted backdrop; null skips the
                // backdrop.
                if (brush != null) {
                    Box(
                        Modifier
                            .size(64.dp)
                            .clip(brush)
                            .background(progressColor.copy(alpha = 0.16f)),
                    )
                }
                // isSelected (true by default) picks the wavy ring, otherwise a plain ring with an
                // 8dp stroke. Both read the same animated ringProgress.
                if (isSelected) {
                    CircularWavyProgressIndicator(
                        progress = { ringProgress },
                        modifier = Modifier.size(72.dp),
                        color = progressColor,
                        trackColor = trackColor,
                        wavelength = 44.dp,
                    )
                } else {
                    CircularProgressIndicator(
                        progress = { ringProgress },
                        modifier = Modifier.size(72.dp),
                        color = progressColor,
                        strokeWidth = 8.dp,
                        trackColor = trackColor,
                    )
                }
                Text(
                    text = percentText,
                    style = MaterialTheme.typography.titleMediumEmphasized,
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.textGap),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.iconGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clips a 28dp box to the kind's polygon and tints it with primary at 14%
                    // alpha behind a 16dp icon.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(volume.kind.storageTypeTint().toShape())
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = volume.kind.storageTypeIcon(),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // maxLines 1 with Ellipsis keeps long volume labels on a single line.
                    Text(
                        text = volume.label,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }

                // With usage, shows formatted free bytes plus " free". Otherwise isReadable
                // decides between "Read & write" and "Read only". "tnum" requests tabular digits,
                // so the numbers keep equal widths.
                Text(
                    text = if (hasUsage) {
                        FormatHelper.formatFileSize(volume.freeBytes) + " free"
                    } else if (volume.isReadable) {
                        "Read & write"
                    } else {
                        "Read only"
                    },
                    style = MaterialTheme.typography.headlineSmallEmphasized.copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    text = if (hasUsage) {
                        // Receives usedBytes, already derived from totalBytes minus freeBytes,
                        // plus the total.
                        FormatHelper.formatUsage(usedBytes, volume.totalBytes)
                    } else {
                        "Persistent document access"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The weighted spacer takes the Row's leftover width, pushing the chevron to the end
            // edge.
            Spacer(modifier = Modifier.weight(1f))

            // AutoMirrored flips the arrow in right-to-left layouts. offset follows layout
            // direction and doesn't change the Row's measurement, so the nudge moves toward the
            // end edge either way.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier
                    .offset(x = chevronOffset)
                    .size(28.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
