/*
 * Maps six text categories, from display down to caption, to spring animation specs. The companion
 * offers two fixed implementations: one takes its damping and stiffness from StandardSpringSpecs,
 * the other from SpringSpecs. Each implementation builds its six springs once, as spring<Any>,
 * when the object first initializes, and every getter returns that same instance cast to the
 * caller's type parameter. The cast holds because a spring built without a visibility threshold
 * stores no value of the animated type. That lets callers ask for a Float, Dp or any other T from
 * one shared object.
 */
package unnamed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring

/**
 * A [TypeScaleProvider] supplies a spring [FiniteAnimationSpec] for each text category.
 */
interface TypeScaleProvider {
    /**
     * The type parameter belongs to each call rather than to the interface, so one provider serves
     * animations of any value type; both implementations here return the same spec whatever T is.
     */
    fun <T> getDisplayStyles(): FiniteAnimationSpec<T>

    fun <T> getHeadlineStyles(): FiniteAnimationSpec<T>

    fun <T> getTitleStyles(): FiniteAnimationSpec<T>

    fun <T> getBodyStyles(): FiniteAnimationSpec<T>

    fun <T> getLabelStyles(): FiniteAnimationSpec<T>

    fun <T> getCaptionStyles(): FiniteAnimationSpec<T>

    /**
     * Both factories return the singleton objects, so repeated calls share instances and allocate
     * nothing.
     */
    companion object {
        /** The standard scale. */
        fun baseScale(): TypeScaleProvider = BaseTypeScale

        /** The emphasized scale. */
        fun emphasizedScale(): TypeScaleProvider = EmphasizedTypeScale
    }

    /** Springs built from [StandardSpringSpecs]. */
    object BaseTypeScale : TypeScaleProvider {

        /**
         * Built with T = Any and no visibility threshold, which leaves the threshold null; that is
         * what lets the getters below reuse one instance for every T.
         */
        private val headlineStyles = spring<Any>(
            dampingRatio = StandardSpringSpecs.headlineDamping(),
            stiffness = StandardSpringSpecs.headlineStiffness()
        )
        private val displayStyles = spring<Any>(
            dampingRatio = StandardSpringSpecs.displayDamping(),
            stiffness = StandardSpringSpecs.displayStiffness()
        )
        private val titleStyles = spring<Any>(
            dampingRatio = StandardSpringSpecs.titleDamping(),
            stiffness = StandardSpringSpecs.titleStiffness()
        )
        private val bodyStyles = spring<Any>(
            dampingRatio = StandardSpringSpecs.bodyDamping(),
            stiffness = StandardSpringSpecs.bodyStiffness()
        )
        private val labelStyles = spring<Any>(
            dampingRatio = StandardSpringSpecs.labelDamping(),
            stiffness = StandardSpringSpecs.labelStiffness()
        )
        /**
         * The StandardSpringSpecs functions are called only here, once, when BaseTypeScale is
         * first touched, so whatever they return then is kept for as long as the object lives.
         */
        private val captionStyles = spring<Any>(
            dampingRatio = StandardSpringSpecs.captionDamping(),
            stiffness = StandardSpringSpecs.captionStiffness()
        )

        // --- Overrides ---

        override fun <T> getHeadlineStyles(): FiniteAnimationSpec<T> {
            // Because of type erasure this cast checks nothing at runtime, and it is sound because
            // the stored spring holds no value of type T.
            @Suppress("UNCHECKED_CAST")
            return headlineStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getDisplayStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return displayStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getTitleStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return titleStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getBodyStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return bodyStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getLabelStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return labelStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getCaptionStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return captionStyles as FiniteAnimationSpec<T>
        }
    }

    /** Springs built from [SpringSpecs]. */
    object EmphasizedTypeScale : TypeScaleProvider {

        /**
         * Built the same way as the base scale, but with damping and stiffness from SpringSpecs,
         * so the two scales differ only in those numbers.
         */
        private val headlineStyles = spring<Any>(
            dampingRatio = SpringSpecs.headlineDamping(),
            stiffness = SpringSpecs.headlineStiffness()
        )
        private val displayStyles = spring<Any>(
            dampingRatio = SpringSpecs.displayDamping(),
            stiffness = SpringSpecs.displayStiffness()
        )
        private val titleStyles = spring<Any>(
            dampingRatio = SpringSpecs.titleDamping(),
            stiffness = SpringSpecs.titleStiffness()
        )
        private val bodyStyles = spring<Any>(
            dampingRatio = SpringSpecs.bodyDamping(),
            stiffness = SpringSpecs.bodyStiffness()
        )
        private val labelStyles = spring<Any>(
            dampingRatio = SpringSpecs.labelDamping(),
            stiffness = SpringSpecs.labelStiffness()
        )
        private val captionStyles = spring<Any>(
            dampingRatio = SpringSpecs.captionDamping(),
            stiffness = SpringSpecs.captionStiffness()
        )

        // --- Overrides ---
        override fun <T> getHeadlineStyles(): FiniteAnimationSpec<T> {
            // Every call returns the one instance created at initialization; no new spec is
            // allocated per animation.
            @Suppress("UNCHECKED_CAST")
            return headlineStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getDisplayStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return displayStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getTitleStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return titleStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getBodyStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return bodyStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getLabelStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return labelStyles as FiniteAnimationSpec<T>
        }
        override fun <T> getCaptionStyles(): FiniteAnimationSpec<T> {
            @Suppress("UNCHECKED_CAST")
            return captionStyles as FiniteAnimationSpec<T>
        }
    }
}
