// Stand-in for the llama.cpp Java bindings' model parameters (see net/ladenthin/llama/LlamaModel.kt).
// Only the members LlmEngine calls; the stand-in keeps just the model path.
package net.ladenthin.llama.parameters

class ModelParameters {
    internal var model: String? = null
        private set

    fun setModel(path: String): ModelParameters = apply { model = path }
    fun setCtxSize(size: Int): ModelParameters = this
    fun setThreads(count: Int): ModelParameters = this
    fun setGpuLayers(count: Int): ModelParameters = this
}
