/*
 * Runs builder on a new lic and wraps scope.a()'s result, with name, in thc.
 */
package unnamed

fun buildNamed(name: String, builder: Function1<lic, Unit>): thc {
    val scope = lic()
    builder.invoke(scope)
    val built = scope.a()
    return thc(name, built)
}
