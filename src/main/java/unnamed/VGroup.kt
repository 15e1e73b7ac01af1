package unnamed

/** Group that encapsulate of multiple paths or groups */
internal class VGroup : wpk() {
    private var invalidateListener: (ry7<wpk, uhk>)? = null

    override fun b(): (ry7<wpk, uhk>)? = invalidateListener

    override fun d(value: (ry7<wpk, uhk>)?) {
        invalidateListener = value
    }

    /**
     * A child change re-merges that child's tint here, then goes on to this group's own listener.
     */
    private val childListener: (ry7<wpk, uhk>) = {
        inheritTint(it)
        b()?.invoke(it)
    }

    /**
     * Only ever set to false here; once tinting is cleared, the group stays untintable.
     */
    var tintable = true
        private set

    /** The tint color of this group, only valid when [tintable] is true. */
    var tintColor: Long = fv2.b.e()
        private set

    /**
     * Determines the path to be used for clipping.
     */
    var clipPathData: List<eod> = kuk.d()
        set(value) {
            field = value
            // The clip path is rebuilt lazily on the next draw, not here.
            clipPathDirty = true
            c()
        }

    private var clipPathDirty = true
    private var clipPath: rnd? = null

    private var matrix: FloatArray? = null
    val children = mutableListOf<wpk>()

    /** The name of this group. */
    var name: String = ""
        set(value) {
            field = value
            c()
        }

    /**
     * The amount, in degrees, to rotate the shape about the rotation center. Defaults to 0.
     */
    var rotation: Float = 0f
        set(value) {
            field = value
            transformDirty = true
            c()
        }

    /**
     * The x-coordinate of the center of rotation for the group.
     * Defaults to 0.
     */
    var pivotX: Float = 0f
        set(value) {
            field = value
            transformDirty = true
            c()
        }

    /**
     * The y-coordinate of the center of rotation for the group.
     * Defaults to 0.
     */
    var pivotY: Float = 0f
        set(value) {
            field = value
            transformDirty = true
            c()
        }

    /**
     * The amount that the group is scaled in X.
     * Defaults to 1.
     */
    var scaleX: Float = 1f
        set(value) {
            field = value
            transformDirty = true
            c()
        }

    /**
     * The amount that the group is scaled in Y.
     * Defaults to 1.
     */
    var scaleY: Float = 1f
        set(value) {
            field = value
            transformDirty = true
            c()
        }

    /**
     * The amount to translate the group along the X axis.
     * Defaults to 0.
     */
    var translationX: Float = 0f
        set(value) {
            field = value
            transformDirty = true
            c()
        }

    /**
     * The amount to translate the group along the Y axis.
     * Defaults to 0.
     */
    var translationY: Float = 0f
        set(value) {
            field = value
            transformDirty = true
            c()
        }

    private var transformDirty = true

    val size: Int
        get() = children.size

    override fun a(drawScope: wy5) {
        // Flags clear only after rebuilding, so a throw leaves them set for the next draw.
        if (transformDirty) {
            updateMatrix()
            transformDirty = false
        }
        if (clipPathDirty) {
            updateClipPath()
            clipPathDirty = false
        }

        val ctx = drawScope.T1()
        // The save count is taken first so the finally block returns to it even if a child throws.
        val saveCount = ctx.c()
        ctx.e().t()
        try {
            val canvas = ctx.b()
            matrix?.let { canvas.a(mqb.a(it).t()) }
            val clip = clipPath
            // A clipPath left over after clipPathData becomes empty is ignored here.
            if (hasClipPathData() && clip != null) {
                canvas.j(clip)
            }
            children.forEach { it.a(drawScope) }
        } finally {
            ctx.e().l()
            ctx.f(saveCount)
        }
    }

    /**
     * @return true if this group has a valid [clipPathData]
     */
    fun hasClipPathData(): Boolean = clipPathData.isNotEmpty()

    fun insert(index: Int, instance: wpk) {
        // An index below size replaces that child instead of shifting; any larger index appends,
        // so index 5 on two children lands at 2.
        if (index < size) {
            children[index] = instance
        } else {
            children.add(instance)
        }
        inheritTint(instance)
        instance.d(childListener)
        c()
    }

    internal fun clearTint() {
        tintable = false
        tintColor = fv2.b.e()
    }

    internal fun applyBrush(brush: vw1?) {
        // A null brush changes nothing; any brush other than mbi stops tinting.
        if (tintable && brush != null) {
            when (brush) {
                is mbi -> applyTint(brush.b())
                else -> clearTint()
            }
        }
    }

    private fun applyTint(color: Long) {
        // The first color seen becomes the tint; a later, different color clears it.
        if (tintable && color != 16L) {
            if (tintColor == 16L) {
                tintColor = color
            } else if (!kuk.e(tintColor, color)) {
                clearTint()
            }
        }
    }

    private fun inheritTint(node: wpk) {
        if (node is xnd) {
            applyBrush(node.e())
            applyBrush(node.g())
        } else if (node is VGroup) {
            // An untintable child group makes this group untintable too.
            if (node.tintable && tintable) {
                applyTint(node.tintColor)
            } else {
                clearTint()
            }
        }
    }

    override fun toString(): String {
        val builder = buildString {
            append("VGroup: $name")
            children.forEach {
                append("\t")
                append(it.toString())
                append("\n")
            }
        }
        return builder
    }

    private fun updateClipPath() {
        if (hasClipPathData()) {
            // The path object is created once and reused on later rebuilds.
            val tempClipPath = clipPath ?: qw.a().also { clipPath = it }
            jod.c(clipPathData, tempClipPath)
        }
    }

    private fun updateMatrix() {
        val mat = matrix?.also { mqb.i(it) } ?: mqb.c().also { matrix = it }
        // Applied in this order: pivot plus translation, rotation, scale, negative pivot; swapping
        // steps changes the matrix.
        mqb.s(mat, pivotX + translationX, pivotY + translationY)
        mqb.m(mat, rotation)
        mqb.n(mat, scaleX, scaleY, 1f)
        mqb.s(mat, -pivotX, -pivotY)
    }
}
