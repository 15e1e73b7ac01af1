package unnamed

// Creates new options for the source each time it is invoked.
internal class ResultFactory(val source: OptionSource<Any, Any, Any>) : Lambda0<OptionSource.Options<Any, Any, Any>>(0),
    Function0<OptionSource.Options<Any, Any, Any>> {

	/**
	 * A new Options is built on every call. Nothing is cached between calls.
	 */
	override fun invoke(): OptionSource.Options<Any, Any, Any> {
        val options = OptionSource.Options(source)
        return options
    }
}
