// Stand-in for the llama.cpp Java bindings (net.ladenthin.llama), which no registry here serves
// and whose model weights no machine here can have. It does no inference: the model "loads" when
// the file set by ModelParameters.setModel exists, and a chat completion answers with the text of
// the last user message. Only the members LlmEngine calls.
package net.ladenthin.llama

import java.io.File
import net.ladenthin.llama.parameters.InferenceParameters
import net.ladenthin.llama.parameters.ModelParameters

class LlamaModel(parameters: ModelParameters) : AutoCloseable {

    private var modelFile: File? = File(parameters.model ?: throw IllegalArgumentException("No model file set."))

    init {
        if (modelFile?.isFile != true) throw IllegalStateException("Failed to load model from file ${parameters.model}")
    }

    /** Releases the model; a closed model answers nothing more. */
    override fun close() {
        modelFile = null
    }

    /** The stand-in's answer: the last user message it was given. */
    fun chatCompleteText(parameters: InferenceParameters): String? {
        check(modelFile != null) { "Model is closed." }
        return parameters.messages.lastOrNull { it.key == "user" }?.value
    }
}
