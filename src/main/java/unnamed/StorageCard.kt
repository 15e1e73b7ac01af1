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

/**
 * An exhaustive when, so a new StorageType fails to compile until it gets an icon; INTERNAL and
 * APP_PRIVATE share one.
 */
fun StorageType.storageTypeIcon(): ImageVector =
    when (this) {
        StorageType.INTERNAL -> g6i.a(za9.a)
        StorageType.APP_PRIVATE -> g6i.a(za9.a)
        StorageType.SD_CARD -> wqg.a(za9.a)
        StorageType.USB_OTG -> elk.a(za9.a)
        StorageType.DOCUMENT_PROVIDER -> ts2.a(za9.a)
    }

/**
 * The result is turned into a clip shape with toShape() for the 28 dp icon box, so each type gets
 * its own outline; INTERNAL, APP_PRIVATE and DOCUMENT_PROVIDER share one.
 */
fun StorageType.storageTypeTint(): v4g =
    when (this) {
        StorageType.INTERNAL -> upb.a.K()
        StorageType.APP_PRIVATE -> upb.a.K()
        StorageType.SD_CARD -> upb.a.D()
        StorageType.USB_OTG -> upb.a.S()
        StorageType.DOCUMENT_PROVIDER -> upb.a.K()
    }

/**
 * Storage card with a usage ring, the volume name, free space or access mode,
 * and a chevron that nudges while pressed.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun StorageCard(
    volume: StorageVolumeInfo,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = true,
    brush: xoh? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressScale = animatePressScale(interactionSource)
    // A total of zero or less counts as unknown size. Every usage figure and text below is gated
    // on this, so usageFraction is never shown for such volumes.
    val hasUsage = volume.totalBytes > 0L

    // Volumes without a known size show a full ring.
    val ringProgress by animateFloatAsState(
        targetValue = if (hasUsage) volume.usageFraction else 1.0f,
        animationSpec = Motion.ringSpec(),
        label = "usageRing",
    )
    val trackColor = MaterialTheme.colorScheme.m0()
    val progressColor = MaterialTheme.colorScheme.Z()
    // toInt truncates, so a fraction of 0.437 shows as 43, and 0.999 shows as 99 rather than 100.
    val percent = (volume.usageFraction * 100.0f).toInt()
    val percentText = if (hasUsage) "$percent%" else "SAF"
    val pressed by interactionSource.collectIsPressedAsState()
    // Reads the same interaction source as the card, so the chevron shifts 4 dp only while the
    // card itself is pressed, then animates back.
    val chevronOffset by animateDpAsState(
        targetValue = if (pressed) 4.dp else 0.dp,
        animationSpec = MaterialTheme.motionScheme.f(),
        label = "chevronNudge",
    )

    // One interaction source drives the scale, pressFeedback, the chevron and the click. The
    // default indication is turned off, so press visuals come only from these. The scale layer
    // comes first, so the clip and touch feedback scale with the card.
    ElevatedCard(
        modifier = modifier
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .pressFeedback(interactionSource, CardShapes.card)
            .clip(CardShapes.card)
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
            // Children stack in order: the optional backdrop, then the ring, then the percent text
            // on top.
            Box(contentAlignment = Alignment.Center) {
                if (brush != null) {
                    Box(
                        Modifier
                            .size(64.dp)
                            .clip(brush)
                            .background(progressColor.copy(alpha = 0.16f)),
                    )
                }
                // Both ring styles are 72 dp, so switching selection never moves the surrounding
                // layout.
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
                    style = MaterialTheme.typography.D(),
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.textGap),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.iconGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(volume.type.storageTypeTint().toShape())
                            .background(MaterialTheme.colorScheme.Z().copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = volume.type.storageTypeIcon(),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.Z(),
                        )
                    }
                    // A single line keeps the row height fixed for long volume names.
                    Text(
                        text = volume.displayName,
                        overflow = rlj.a.b(),
                        maxLines = 1,
                        style = MaterialTheme.typography.C(),
                    )
                }

                // Shows free space when the size is known, otherwise the access mode. Tabular
                // figures keep digit widths equal, so the text does not jitter as values change.
                Text(
                    text = if (hasUsage) {
                        SizeFormatter.formatBytes(volume.freeBytes) + " free"
                    } else if (volume.isWritable) {
                        "Read & write"
                    } else {
                        "Read only"
                    },
                    style = MaterialTheme.typography.t().copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    text = if (hasUsage) {
                        SizeFormatter.formatUsage(volume.usedBytes, volume.totalBytes)
                    } else {
                        "Persistent document access"
                    },
                    color = MaterialTheme.colorScheme.S(),
                    style = MaterialTheme.typography.e(),
                )
            }

            // The weight takes all leftover width, pinning the chevron to the row's end.
            Spacer(modifier = Modifier.weight(1f))

            Icon(
                imageVector = uea.a(xa9.a),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = chevronOffset)
                    .size(28.dp),
                tint = MaterialTheme.colorScheme.R(),
            )
        }
    }
}
