/*
 * Tests LlmManager with a file created at the size of LlmCatalog.MATERIALS_1 but with no real
 * content, placed where the manager looks for models, and an allowance lambda that permits only
 * that model's id. One test sends a prompt through the PlainMath, Queued and Local provider chain;
 * the other checks allowance, on-disk detection, the SHA check in refresh, an unknown download id
 * and the on/off switch. Each test unloads the manager or turns it back on, and deletes the file,
 * in finally.
 */
package com.tordetia.app.llm

import com.tordetia.app.ai.PlainMathAiProvider
import com.tordetia.app.platform.AppDirs
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LlmManagerTest {
    private val scout = LlmCatalog.MATERIALS_1

    /**
     * setLength gives the file the catalog size without writing its bytes, and a fresh
     * tordetia.home on each call keeps each test's model folder apart.
     */
    private fun sparseModelFile(): File {
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-llm").toString())
        val f = File(File(AppDirs.files, "llm").apply { mkdirs() }, scout.fileName)
        RandomAccessFile(f, "rw").use { it.setLength(scout.sizeBytes) }
        return f
    }

    @Test
    fun appChainAnswersThroughTheEngineAndStandIn() = runBlocking {
        val file = sparseModelFile()
        val manager = LlmManager(LlmStore()) { setOf(scout.id) }
        try {
            // PlainMath(Queued(Local(manager))) as TordetiaApp builds it; the stand-in echoes the user turn.
            val chain = PlainMathAiProvider(QueuedAiProvider(LocalAiProvider(manager)))
            // The reply loses the <think> block and \(\frac{1}{2}\) becomes 1/2, giving "Half is
            // 1/2".
            val answer = chain.elevate("<think>draft</think>Half is \\(\\frac{1}{2}\\)", "Answer briefly.")
            assertEquals("Half is 1/2", answer.getOrThrow())
            assertEquals(LlmStatus.Ready(scout.id), manager.status.value)
        } finally {
            manager.unload()
            file.delete()
        }
    }

    @Test
    fun statusAllowanceAndSwitch() = runBlocking {
        val file = sparseModelFile()
        val manager = LlmManager(LlmStore()) { setOf(scout.id) }
        try {
            assertTrue(manager.isAllowed(scout.id))
            assertFalse(manager.isAllowed(LlmCatalog.MATERIALS_3.id))
            // isOnDisk is true here although the content has not been checked yet.
            assertTrue(manager.isOnDisk(scout))

            // A file of the right size but not the pinned SHA-256 is deleted and never counts as installed.
            manager.refresh()
            assertFalse(file.exists())
            assertEquals(LlmStatus.Idle, manager.status.value)
            // With the file gone, complete fails with a not-downloaded message.
            val missing = manager.complete("sys", "hello")
            assertTrue(missing.exceptionOrNull()!!.message!!.contains("isn't downloaded yet"))

            // An id missing from the catalog sets the status to Failed instead of throwing.
            manager.download("nope")
            assertEquals(LlmStatus.Failed("Unknown model nope."), manager.status.value)

            // The on-device switch off: the provider refuses before reaching the model.
            manager.storeSetEnabled(false)
            val off = LocalAiProvider(manager).elevate("hello", "sys")
            assertTrue(off.exceptionOrNull()!!.message!!.startsWith("On-device AI is turned off"))
        } finally {
            // Turning the switch back on in finally leaves it on even when an assertion above
            // fails.
            manager.storeSetEnabled(true)
            file.delete()
        }
    }
}
