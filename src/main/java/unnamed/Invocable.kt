/*
 * Declares something that can be invoked by position through call or through a pca-keyed map with
 * callBy, and that exposes its signature, visibility and modifier flags.
 */
package unnamed

public interface Invocable<out R> : oaa {
    public fun call(vararg args: Any?): R

    public fun callBy(args: Map<pca, Any?>): R

    public val name: String

    public val parameters: List<pca>

    public val returnType: cda

    public val typeParameters: List<fda>

    public val visibility: mda?

    public val isAbstract: Boolean

    public val isFinal: Boolean

    public val isOpen: Boolean

    public val isSuspend: Boolean
}
