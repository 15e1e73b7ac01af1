/*
 * Declares get and set operations for a drawing layer's transform, opacity, shadow, clip and
 * compositing properties. It extends Density, so implementations can also convert units. Most
 * members are abstract; those with bodies are defaults an implementation may leave alone.
 */
package unnamed

import androidx.compose.ui.unit.Density

/**
 * Properties of a drawing layer: transform, opacity, shadow, clipping and compositing.
 */
interface
GraphicsLayerScope : Density {

    fun setTranslationX(translationX: Float)

    fun setTranslationY(translationY: Float)

    fun setScaleX(scaleX: Float)

    fun
            getScaleX(): Float

    fun setScaleY(scaleY: Float)

    fun getRotationX(): Float

    fun setRotationX(rotationX: Float)

    fun setRotationY(rotationY: Float)

    fun getRotationY(): Float

    fun setRotationZ(rotationZ: Float)

    fun setCameraDistance(cameraDistance: Float)

    fun getCameraDistance(): Float

    fun setPivotOffset(pivotOffset: Long)

    fun getTranslationX(): Float

    fun getTranslationY(): Float

    fun setAlpha(alpha: Float)

    fun getAlpha(): Float

    fun setShadowElevation(shadowElevation: Float)

    // The empty bodies make setting either shadow colour do nothing unless overridden; only the
    // spot colour has a getter.
    fun setSpotShadowColor(spotShadowColor: Long) {}

    fun setAmbientShadowColor(ambientShadowColor: Long) {}

    fun getSpotShadowColor(): Long

    fun getShadowElevation(): Float

    fun setClip(clip: Boolean)

    // This shape overload and setOutline default to doing nothing, while the Boolean setClip must
    // be implemented.
    fun setClip(clipShape: ClipShape) {}

    fun setOutline(outline: OutlineShape) {}

    fun setRenderEffect(renderEffect: OutlineFactory)

    /**
     * Size of this layer; unspecified unless overridden.
     */
    fun getSize(): Long {
        return FloatMath.unspecified.packedValue
    }

    // Both compositing setters default to doing nothing, so an implementation may override either,
    // both or neither.
    fun setCompositingStrategy(compositingStrategy: Int) {}

    fun setCompositingStrategy2(compositingStrategy: Int) {}
}
