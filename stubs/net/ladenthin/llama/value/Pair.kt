// Stand-in for the llama.cpp Java bindings' key/value pair (see net/ladenthin/llama/LlamaModel.kt).
package net.ladenthin.llama.value

data class Pair<K, V>(val key: K, val value: V)
