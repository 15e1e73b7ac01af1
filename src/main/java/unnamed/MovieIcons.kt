/*
 * Builds one 24 by 24 vector icon named "Rounded.Movie" from a fixed sequence of builder calls and
 * caches it in movieIcon. The first call to getMovieIcon does the construction, and every later
 * call returns that same stored object.
 */
package unnamed

object MovieIcons {
    /**
     * Holds null until the first getMovieIcon call. Setting it back to null makes the next call
     * build the icon again.
     */
    var movieIcon: so9? = null

    /**
     * The elvis operator means construction runs only on a cache miss, and also stores the new
     * result before it is returned.
     */
    fun getMovieIcon(movie: za9): so9 =
        movieIcon
            ?: so9.a("Rounded.Movie", kv5.l(24.0f), kv5.l(24.0f), 24.0f, 24.0f)
                .d(
                    vnd().apply {
                        k(18.0f, 4.0f)
                        j(1.82f, 3.64f)
                        e(0.08f, 0.16f, -0.04f, 0.36f, -0.22f, 0.36f)
                        h(-1.98f)
                        e(-0.38f, 0.0f, -0.73f, -0.21f, -0.89f, -0.55f)
                        i(15.0f, 4.0f)
                        h(-2.0f)
                        j(1.82f, 3.64f)
                        e(0.08f, 0.16f, -0.04f, 0.36f, -0.22f, 0.36f)
                        h(-1.98f)
                        e(-0.38f, 0.0f, -0.73f, -0.21f, -0.89f, -0.55f)
                        i(10.0f, 4.0f)
                        g(8.0f)
                        j(1.82f, 3.64f)
                        e(0.08f, 0.16f, -0.04f, 0.36f, -0.22f, 0.36f)
                        g(7.62f)
                        e(-0.38f, 0.0f, -0.73f, -0.21f, -0.9f, -0.55f)
                        i(5.0f, 4.0f)
                        g(4.0f)
                        e(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                        p(12.0f)
                        e(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                        h(16.0f)
                        e(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                        o(5.0f)
                        e(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
                        h(-3.0f)
                        c()
                    }.f(),
                    kuk.a(), "", mbi(fv2.b.a()), 1.0f, null, 1.0f, 1.0f, hui.a.a(), iui.a.a(), 1.0f,
                )
                .f()
                .also { movieIcon = it }
}
