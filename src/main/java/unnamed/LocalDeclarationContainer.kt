/*
 * Each override except F answers by throwing iga with the unsupported-introspection message, while
 * F returns null.
 */
package unnamed

// Container for local declarations, which reflection does not support
object LocalDeclarationContainer : mba() {
    /**
     * Returns Nothing, so every override can use it as its body whatever its declared return type.
     */
    fun throwLocalDeclarationUnsupported(): Nothing =
        throw iga(
            "Introspecting local functions, lambdas, anonymous functions, local variables and typealiases is not yet " +
                    "fully supported in Kotlin reflection"
        )

    override fun D(): Collection<bf4> = throwLocalDeclarationUnsupported()

    override fun E(name: ihc): Collection<vz7> = throwLocalDeclarationUnsupported()

    /**
     * An index lookup yields null instead of failing.
     */
    override fun F(index: Int): e6f? = null

    override fun e(): Collection<raa<*>> = throwLocalDeclarationUnsupported()

    override fun I(name: ihc): Collection<e6f> = throwLocalDeclarationUnsupported()

    override fun j(): Class<*> = throwLocalDeclarationUnsupported()
}
