/*
 * Checks that FileDialogs.mimeTypeOf maps file extensions to the types the importers handle, and
 * that the Downloads helpers make safe, non-clashing file names.
 */
package com.tordetia.app.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FileDialogsTest {
    @Test
    fun mimeTypesMatchWhatTheImportersDispatchOn() {
        // Extensions match regardless of case, so .TXT still maps to text.
        assertTrue(FileDialogs.mimeTypeOf(File("a.TXT")).startsWith("text/"))
        assertTrue(FileDialogs.mimeTypeOf(File("notes.md")).startsWith("text/"))
        assertEquals("application/pdf", FileDialogs.mimeTypeOf(File("b.pdf")))
        assertTrue("wordprocessingml" in FileDialogs.mimeTypeOf(File("c.docx")))
        assertTrue("presentationml" in FileDialogs.mimeTypeOf(File("d.pptx")))
        assertTrue(FileDialogs.mimeTypeOf(File("e.jpeg")).startsWith("image/"))
        // An unknown extension falls back to application/octet-stream.
        assertEquals("application/octet-stream", FileDialogs.mimeTypeOf(File("f.xyz")))
    }

    @Test
    fun downloadsNamesAreSafeAndUnique() {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        // safeName trims and swaps / and : for _, so " a/b: c " becomes "a_b_ c", and a blank name
        // becomes Untitled.
        assertEquals("a_b_ c", Downloads.safeName(" a/b: c "))
        assertEquals("Untitled", Downloads.safeName("  "))
        assertEquals("x.pdf", Downloads.uniqueFile(dir, "x", "pdf").name)
        File(dir, "x.pdf").writeText("1")
        File(dir, "x (2).pdf").writeText("2")
        // uniqueFile skips the taken x.pdf and x (2).pdf and returns the first free numbered name.
        assertEquals("x (3).pdf", Downloads.uniqueFile(dir, "x", "pdf").name)
    }
}
