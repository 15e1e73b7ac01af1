/*
 * Bundles the given clause object, registration function and optional cancellation constructor
 * into a select clause whose result processor comes from SelectClauseDefaults.
 */
package unnamed

import kotlinx.coroutines.selects.SelectClause

internal class SelectClauseImpl(
    override val clauseObject: Any?,
    override val regFunc: RegistrationFunction,
    override val onCancellationConstructor: CancellationConstructor? = null,
) : SelectClause {
    override val processResult: ProcessResultFunction =
        SelectClauseDefaults.noOpProcessor()
}
