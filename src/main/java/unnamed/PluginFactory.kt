/*
 * Narrows a pipeline plugin to one installed on a CallPipeline.
 */
package unnamed

interface PluginFactory<TConfiguration : Any, TPlugin : Any> :
    PipelinePlugin<CallPipeline, TConfiguration, TPlugin>
