/*
 * A BaseCancellationException subtype that carries the fixed message "Mutation interrupted".
 */
package unnamed

internal class MutationInterruptedException : BaseCancellationException("Mutation interrupted")
