/*
 * Builds a shape outline from the size stored at construction, converted through density, and not
 * from the size argument passed to b.
 */
package unnamed

class TriangleShape(
    private val size: Long
): xoh{
    override fun b(
        size: Long,
        layoutDirection: rna,
        density: id5
    ): rbd {
        val path = qw.a()
        val height = density.P1(ov5.j(this.size))
        val width = density.P1(ov5.i(this.size))
        // Three point calls followed by close make a three-sided outline. Half of the converted
        // height gives one coordinate for both of the later points.
        path.b(0f, 0f)
        path.d(height/2f, 0f)
        path.d(0f, width)
        path.d(-height/2f, 0f)
        path.close()
        return rbd.a(path)
    }

}
