package unnamed

import java.io.Serializable

/**
 * Xorshift generator over five 32-bit state words, with a counter added to every output.
 */
class XorWowRandom constructor
    ( seed1: Int,  seed2: Int,  seed3: Int,  seed4: Int,
      seed5: Int,  addend: Int)
  : ugf(),
    Serializable {

  private var stateX = seed1
  private var stateY = seed2
  private var stateZ = seed3
  private var stateW = seed4
  private var stateV = seed5
  private var addend = addend

  // seed1.inv() is non-zero when seed1 is zero, so the check below always passes.
  constructor(seed1: Int, seed2: Int) : this(seed1, seed2, 0, 0, seed1.inv(), (seed1 shl 10) xor (seed2 ushr 4))

  init {
    // An all-zero xorshift state would stay zero forever.
    require(seed1 or seed2 or seed3 or seed4 or seed5 != 0) { "Initial state must have at least one non-zero element." }

    // advance the state 64 steps before first use
    repeat(64) { d() }
  }

  override fun b(bitCount: Int): Int =
    hhf.f(d(), bitCount)

  override fun d(): Int {
    var t = stateX
    t = t xor (t ushr 2)
    stateX = stateY
    stateY = stateZ
    stateZ = stateW
    val v0 = stateV
    stateW = v0
    t = t xor (t shl 1) xor v0 xor (v0 shl 4)
    stateV = t
    // Int addition wraps on overflow, so the counter cycles instead of failing.
    addend += 362437
    return t + addend
  }

  companion object
}
