/*
 * Builds tile grids for showing a large image at several zoom levels. A power-of-two sample size
 * for the whole image comes from how far it must shrink to fit the viewport. buildTileMap then
 * halves that size step by step and cuts the image into a finer grid at each step.
 * buildConsistentTileMap chooses the minimum tile size first and hands off to buildTileMap.
 */
package unnamed

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import kotlin.math.min

/**
 * Picks the largest power of two not above 1/zoom. For example, zoom 0.3 gives about 3.33, so the
 * loop goes 1, 2 and returns 2; any zoom of 1 or more returns 1.
 */
public fun SampleSize.Companion.sampleSizeForZoom(zoom: Float): SampleSize {
    if (zoom == 0f) return SampleSize(1)
    var downsampling = 1
    while (downsampling * 2 <= 1/zoom) {
        downsampling *= 2
    }

    return SampleSize(downsampling)
}

private infix fun SampleSize.divideToSampleSize(other: Int): SampleSize {
    return SampleSize(value / other)
}

/**
 * Uses the smaller of the width and height ratios so the whole image fits; a viewport whose
 * minDimension is not positive logs and yields SampleSize(0).
 */
public fun SampleSize.Companion.sampleSizeForViewport(viewportSize: IntSize, scaledImageSize: IntSize): SampleSize {
    return if (viewportSize.minDimension() > 0) {
        sampleSizeForZoom(
            min(
                viewportSize.width.toFloat() / scaledImageSize.width,
                viewportSize.height.toFloat() / scaledImageSize.height
            )
        )
    } else {
        debugLoge("Can't calculate a sample size for ", viewportSize.toString())
        SampleSize(0)
    }
}

public fun TileGrid.Companion.buildTileMap(
    viewportSize: IntSize,
    unscaledImageSize: IntSize,
    minTileSize: IntSize
): TileGrid {
    val windowSampleSize = SampleSize.sampleSizeForViewport(viewportSize, unscaledImageSize)

    val windowTile =
        Tile(windowSampleSize, tileSize(IntOffset.Zero, unscaledImageSize))
    // Halves the sample size until it drops below 2, skipping the window's own sample size.
    val intermediateSampleSizes = generateSequence(windowSampleSize) { sampleSize ->
        if (sampleSize.value < 2) null else sampleSize divideToSampleSize 2
    }
        .drop(1)

    val tileArrangement = mutableMapOf<SampleSize, List<Tile>>()

    // For a window sample size of 8, the loop runs at 4, 2 and 1. The desired tile is then one
    // half, one quarter and one eighth of the image per side, clamped between minTileSize and the
    // image size.
    intermediateSampleSizes.forEach { sampleSize ->
        val desiredTileSize =
            (unscaledImageSize.toSize() * (sampleSize.value.toFloat() / windowSampleSize.value)).toIntOffset()
                .coerceIn(minTileSize, unscaledImageSize.coerceAtLeast(minTileSize))

        val tilesPerRow =
            (unscaledImageSize.width / desiredTileSize.width).atLeast(1)
        val tilesPerColumn =
            (unscaledImageSize.height / desiredTileSize.height).atLeast(1)

        val sampleTiles = ArrayList<Tile>(tilesPerRow * tilesPerColumn)
        for (x in 0 until tilesPerRow) {
            for (y in 0 until tilesPerColumn) {
                // The last column and row stretch to the image edge to absorb the integer-division
                // remainder. For width 1000 and tiles of 300 there are three columns, and the last
                // spans 600 to 1000.
                val tileRight = if (x == tilesPerRow - 1) {
                    unscaledImageSize.width
                } else {
                    desiredTileSize.width * (x + 1)
                }
                val tileBottom = if (y == tilesPerColumn - 1) {
                    unscaledImageSize.height
                } else {
                    desiredTileSize.height * (y + 1)
                }
                val tileLeft = desiredTileSize.width * x
                val tileTop = desiredTileSize.height * y
                sampleTiles.add(
                    Tile(
                        sampleSize,
                        IntRectCompat(tileLeft, tileTop, tileRight, tileBottom)
                    )
                )
            }
        }
        tileArrangement[sampleSize] = sampleTiles
    }

    return TileGrid(viewportSize, windowTile, tileArrangement)
}

/** Halves each side of the image size until it is no larger than half of the viewport's. */
public fun tileSizeForViewport(viewportSize: IntSize, unscaledImageSize: IntSize): IntSize {
    // For example, a width of 3000 against a 1080 viewport halves to 1500, 750 and then 375, which
    // is at most 540.
    var tileWidth = unscaledImageSize.width
    while (tileWidth > viewportSize.width / 2) {
        tileWidth /= 2
    }
    var tileHeight = unscaledImageSize.height
    while (tileHeight > viewportSize.height / 2) {
        tileHeight /= 2
    }
    return IntSize(tileWidth, tileHeight)
}

public fun TileGrid.Companion.buildConsistentTileMap(
    viewportSize: IntSize,
    unscaledImageSize: IntSize,
    preferConsistentTileSize: Boolean
): TileGrid {
    // With the consistent option, the minimum tile is the image halved by powers of two; otherwise
    // it is half the viewport.
    val tileSize = if (preferConsistentTileSize) {
        tileSizeForViewport(viewportSize, unscaledImageSize)
    } else {
        viewportSize / 2
    }

    return buildTileMap(viewportSize, unscaledImageSize, tileSize)
}
