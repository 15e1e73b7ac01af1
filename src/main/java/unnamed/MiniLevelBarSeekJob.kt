package unnamed

import androidx.compose.runtime.State

class MiniLevelBarSeekJob(private val levelCallback: State<(Float) -> Unit>) {

    suspend operator fun invoke(scope: v31) {
        // The level is x divided by the width, so x 150 on a 600 px wide area gives 0.25.
        val down = n8j.f(scope, false)
        // Positions and sizes pack the x coordinate into the high 32 bits
        levelCallback.value(phf.m(Float.fromBits(down.h().shr(32).toInt()) / (scope.a().shr(32)).toInt(), 0f, 1f))
        if (!down.i()) return
        var result = scope.D0()
        while (true) {
            // Only changes whose f() matches the first down's f() are followed; when none remains,
            // the loop ends.
            val change = result.c().firstOrNull { qne.b(it.f(), down.f()) } ?: break
            levelCallback.value(phf.m(Float.fromBits(change.h().shr(32).toInt()) / (scope.a().shr(32)).toInt(), 0f, 1f))
            change.a()
            if (!change.i()) break
            result = scope.D0()
        }
    }
}
