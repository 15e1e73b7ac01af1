/*
 * Holds one instruction as a single-character op with its string arguments.
 */
package unnamed

class Instruction(
    val op: Char,
    val args: Array<String>,
)
