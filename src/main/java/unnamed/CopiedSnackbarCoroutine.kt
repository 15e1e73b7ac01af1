package unnamed

@kx4(
    c = "com.example.app.feature.tools.AudioToTextScreenKt\$AudioToTextScreen\$3\$1\$1\$6\$1\$1\$1\$1\$1\$1\$1",
    f = "AudioToTextScreen.kt",
    l = [264],
    m = "invokeSuspend"
)
/**
 * Suspend body that shows a fixed "Copied" snackbar. label 0 is the first run and label 1 is the
 * resume after the snackbar call finishes.
 */
@Suppress("UNCHECKED_CAST")
class CopiedSnackbarCoroutine(
    private val snackbar: z6i,
    completion: kj4<in CopiedSnackbarCoroutine>?,
) : bzi(2, completion as kj4<Any?>?), (um4, kj4<in Unit>) -> Any? {
    var label = 0

    override fun create(value: Any?, completion: kj4<*>): kj4<Unit> {
        return CopiedSnackbarCoroutine(snackbar, completion as kj4<in CopiedSnackbarCoroutine>) as kj4<Unit>
    }

    override fun invoke(scope: um4, completion: kj4<in Unit>): Any? {
        return (create(scope, completion) as CopiedSnackbarCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(value: Any?): Any? {
        val suspended = m2a.e()
        when (label) {
            0 -> {
                y0g.b(value)
                label = 1
                if (z6i.f(snackbar, "Copied", null, false, null, this, 14, null) === suspended) {
                    return suspended
                }
            }
            1 -> y0g.b(value)
            else -> {
                j1h.a("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }
}
