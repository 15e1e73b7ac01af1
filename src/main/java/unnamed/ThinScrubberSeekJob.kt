package unnamed

import androidx.compose.runtime.State

class ThinScrubberSeekJob(private val durationMs:Long,
                          private val startCallback:State<() -> Unit>,
                          private val seekCallback:State<(Long) -> Unit>,
                          private val endCallback:State<() -> Unit>){

    suspend operator fun invoke(scope: v31) {
        val down = n8j.f(scope, false)
        // startCallback always runs before the first seek, and every exit path below calls
        // endCallback exactly once.
        startCallback.value.invoke()
        // Positions and sizes pack the x coordinate into the high 32 bits
        seekCallback.value.invoke(
            (phf.m(Float.fromBits(down.h().shr(32).toInt()) / (scope.a().shr(
                32
            )).toInt(), 0f, 1f) * durationMs).toLong()
        )
        if (!down.i()) {
            endCallback.value.invoke()
            return
        }
        var result = scope.D0()
        while (true) {
            // Only the pointer whose f() matches the first down's f() is tracked.
            val change = result.c().firstOrNull { qne.b(it.f(), down.f()) }
            if (change == null) {
                endCallback.value.invoke()
                break
            }
            seekCallback.value.invoke(
                (phf.m(
                    Float.fromBits(change.h().shr(32).toInt()) / (scope.a().shr(32)).toInt(),
                    0f, 1f
                ) * durationMs).toLong()
            )
            change.a()
            if (!change.i()) {
                endCallback.value.invoke(); break
            }
            result = scope.D0()
        }
    }
}
