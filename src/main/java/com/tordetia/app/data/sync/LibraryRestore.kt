package com.tordetia.app.data.sync

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.platform.Downloads
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Restores a library backup file into the live database.
 *
 * Two formats are accepted:
 *  - a library archive, restored through [LibraryArchive].
 *  - an older JSON backup, which brings back notes only.
 */
object LibraryRestore {

    /** What came back, and where the previous library went first — [describe] converts this to words. */
    data class Outcome(
        /** Non-null when a library archive was restored. */
        val counts: LibraryArchive.Counts?,
        /** Non-null when an older JSON backup was restored — notes only. */
        val notesOnlyNotebooks: Int?,
        /**
         * Where the library was sitting before we touched it. Null when there was nothing to lose
         * (an empty library gets no copy).
         */
        val safetyCopy: File?,
    ) {
        fun describe(): String {
            // Singular only for exactly one, so 1 gives "1 notebook" and 0 gives "0 notebooks".
            val body = counts?.describe()
                ?: "$notesOnlyNotebooks notebook${if (notesOnlyNotebooks == 1) "" else "s"} " +
                    "(notes only — an older backup)"
            return buildString {
                append("Restored ").append(body).append(".")
                if (safetyCopy != null) {
                    append(" Your previous library was saved to Downloads as \"")
                        .append(safetyCopy.name).append("\".")
                }
            }
        }
    }

    /**
     * Replace the library with the contents of [file]. The file is validated first and the current
     * library is copied to [safetyDir]; if either step fails, nothing is replaced.
     */
    suspend fun restore(
        db: AppDatabase,
        filesRoot: File,
        file: File,
        safetyDir: File = Downloads.folder(),
    ): Outcome = withContext(Dispatchers.IO + NonCancellable) {
        // Runs on the IO dispatcher under NonCancellable, so once started, the checks, the safety
        // copy and the replacement are not stopped by cancelling the caller.
        val isArchive = LibraryArchive.isArchive(file)

        // Validate BEFORE the safety copy: a file we can't read must not leave a stray backup behind.
        val json = if (isArchive) {
            LibraryArchive.inspect(file, db) // validation only; the result is unused
            null
        } else {
            // The text is decoded here only as a check; the same string is passed on to
            // restoreLibrary below.
            val text = file.readText(Charsets.UTF_8)
            val bundle = runCatching { BackupCodec.decode(text) }.getOrElse {
                throw IllegalArgumentException("That file isn't an Tordetia backup.")
            }
            // A backup that decodes but holds no notebooks and no pages is rejected before any
            // safety copy is written.
            if (bundle.notebooks.isEmpty() && bundle.pages.isEmpty()) {
                throw IllegalArgumentException("That file doesn't contain any Tordetia notes.")
            }
            text
        }

        // Safety copy last-chance check: if we can't even write this, don't replace anything.
        val safety = runCatching { safetyCopy(db, filesRoot, safetyDir) }.getOrElse {
            throw IllegalStateException(
                "Couldn't save a copy of your current library first, so nothing was restored.",
            )
        }

        if (isArchive) {
            Outcome(counts = LibraryArchive.restore(db, filesRoot, file), notesOnlyNotebooks = null, safetyCopy = safety)
        } else {
            // json is non-null here because only the non-archive branch above sets it to the file
            // text.
            val n = NoteRepository(db).restoreLibrary(json!!).getOrThrow()
            Outcome(counts = null, notesOnlyNotebooks = n, safetyCopy = safety)
        }
    }

    /**
     * Write the current library to [dir] as a full archive. Returns null when there is
     * nothing in the library yet, so no empty file is written.
     */
    private suspend fun safetyCopy(db: AppDatabase, filesRoot: File, dir: File): File? {
        // An empty library gets no copy, so the Outcome's safetyCopy is null and describe omits
        // the Downloads sentence.
        if (LibraryArchive.rowCount(db) == 0L) return null
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm"))
        val out = Downloads.uniqueFile(dir.apply { mkdirs() }, "Tordetia library before restore $stamp", "zip")
        LibraryArchive.exportTo(db, filesRoot, out)
        return out
    }
}
