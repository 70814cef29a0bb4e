// Stand-in for the llama.cpp Java bindings' inference parameters (see net/ladenthin/llama/LlamaModel.kt).
// Only the members LlmEngine calls; the stand-in keeps just the messages.
package net.ladenthin.llama.parameters

import net.ladenthin.llama.value.Pair

class InferenceParameters private constructor() {
    internal var messages: List<Pair<String, String>> = emptyList()
        private set

    fun withMessages(system: String, messages: List<Pair<String, String>>): InferenceParameters =
        apply { this.messages = messages }
    fun withUseChatTemplate(use: Boolean): InferenceParameters = this
    fun withTemperature(value: Float): InferenceParameters = this
    fun withNPredict(value: Int): InferenceParameters = this
    fun withChatTemplateKwargs(kwargs: Map<String, String>): InferenceParameters = this

    companion object {
        @JvmStatic
        fun empty(): InferenceParameters = InferenceParameters()
    }
}
