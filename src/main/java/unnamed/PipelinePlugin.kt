/*
 * Declares a plugin contract over vge whose pipeline type must be an fae with jh0 as its second
 * type argument.
 */
package unnamed

public interface PipelinePlugin<TPipeline, TConfiguration : Any, TPlugin: Any> : vge<TPipeline, TConfiguration, TPlugin>
	where TPipeline : fae<*, jh0>
