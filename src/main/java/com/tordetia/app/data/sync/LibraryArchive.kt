package com.tordetia.app.data.sync

import androidx.room.immediateTransaction
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteStatement
import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The whole library packed into one zip archive: a JSON manifest holding every
 * database table, plus the files under [FILE_FOLDERS].
 *
 * Text cells get their absolute paths tokenised to portable placeholders on
 * the way out and expanded to this device's paths on the way in.
 */
object LibraryArchive {

    /** The format version of this file's own layout, independent of the schema. */
    const val FORMAT = 2

    /** Bookkeeping tables that are never archived. */
    private val SKIP_TABLES = setOf("room_master_table", "sqlite_sequence", "android_metadata")

    /** The top-level folders that hold the library's binary files. */
    val FILE_FOLDERS = listOf("attachments", "materials")

    private const val MANIFEST = "library.json"
    private const val FILES_PREFIX = "files/"

    /**
     * Unknown manifest keys are ignored, and Manifest defaults fill in missing ones, so only
     * "format" must be present.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Looks for the zip signature "PK"; a file that can't be read isn't an archive.
    fun isArchive(file: File): Boolean = runCatching {
        file.inputStream().use {
            val header = ByteArray(2)
            // A file shorter than two bytes fails the length check, and an empty one reads -1, so
            // neither counts as an archive.
            it.read(header) == 2 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte()
        }
    }.getOrDefault(false)

    /** The total number of rows across the library's tables. */
    suspend fun rowCount(db: AppDatabase): Long = db.useReaderConnection { connection ->
        val tables = connection.usePrepared(TABLES_SQL) { walk ->
            buildList { while (walk.step()) add(walk.getText(0)) }
        }.filterNot { it in SKIP_TABLES }
        var total = 0L
        for (table in tables) {
            // Table names come from sqlite_master, so every name here is a real table.
            total += connection.usePrepared("SELECT COUNT(*) FROM `$table`") { n ->
                n.step()
                n.getLong(0)
            }
        }
        total
    }

    /** Reads an archive's manifest and counts what it holds, without restoring anything. */
    suspend fun inspect(archive: File, db: AppDatabase? = null): Counts = withContext(Dispatchers.IO) {
        val manifest = try {
            ZipFile(archive).use { readManifest(it) }
        } catch (e: IllegalArgumentException) {
            // Rethrow unchanged so its own message is not replaced by the generic one.
            throw e
        } catch (e: Throwable) {
            throw IllegalArgumentException("That file isn't an Tordetia backup.")
        }
        // A manifest with no tables at all also counts as empty, since all() is true on an empty map.
        if (manifest.tables.values.all { it.rows.isEmpty() })
            throw IllegalArgumentException("That backup doesn't contain any Tordetia notes.")
        // A schema newer than this database's can't be restored here.
        if (db != null && manifest.schemaVersion > schemaVersion(db)) {
            throw IllegalArgumentException(
                "That backup was made by a newer version of Tordetia. Update the app to restore it."
            )
        }
        // Without a database only the manifest is checked, not whether this app's schema can
        // take it.
        countsOf(manifest.tables, manifest.files.size)
    }

    private const val SQLITE_INTEGER = 1
    private const val SQLITE_FLOAT = 2
    private const val SQLITE_TEXT = 3
    private const val SQLITE_BLOB = 4

    /**
     * Names starting with sqlite_ are excluded here; the rest of SKIP_TABLES is filtered by the
     * caller.
     */
    private const val TABLES_SQL =
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name"

    // ── Export ──────────────────────────────────────────────────────────────

    /** Writes the whole library as an archive to [out]. */
    suspend fun export(db: AppDatabase, filesRoot: File, out: OutputStream): Counts =
        withContext(Dispatchers.IO) {
            val tables = dumpTables(db, PathTokens(filesRoot))
            val files = libraryFiles(filesRoot)
            val manifest = Manifest(
                format = FORMAT,
                app = "Tordetia",
                schemaVersion = schemaVersion(db),
                exportedAt = System.currentTimeMillis(),
                tables = tables,
                files = files,
            )
            // The stream is finished, not closed, so [out] stays open for the caller; exportTo's
            // use closes it.
            val zip = ZipOutputStream(out)
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(json.encodeToString(Manifest.serializer(), manifest).encodeToByteArray())
            zip.closeEntry()
            for (path in files) {
                // libraryFiles gives forward-slash paths, which is what zip entry names use.
                zip.putNextEntry(ZipEntry(FILES_PREFIX + path))
                File(filesRoot, path).inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            zip.finish()
            countsOf(tables, files.size)
        }

    /**
     * Writes the library to [target] and returns what was packed. The archive goes through a
     * sibling `.part` file that is moved into place only once the export finished; the partial
     * file is always removed.
     */
    suspend fun exportTo(db: AppDatabase, filesRoot: File, target: File): Counts =
        withContext(Dispatchers.IO) {
            // absoluteFile gives a bare relative name such as "lib.zip" a parent to create.
            target.absoluteFile.parentFile?.mkdirs()
            // A sibling `.part` keeps the rename on the same directory and filesystem.
            val tmp = File(target.absoluteFile.parentFile, "${target.name}.part")
            try {
                // `use` closes and flushes the stream before the rename.
                val counts = tmp.outputStream().buffered().use { out -> export(db, filesRoot, out) }
                // Removed first because `renameTo` may refuse to replace an existing file.
                if (target.exists()) {
                    target.delete()
                }
                // Fall back to copying when the rename is refused.
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
                counts
            } finally {
                // After a successful move this is a no-op; otherwise it drops the partial file.
                tmp.delete()
            }
        }

    /**
     * A digest of what a library holds: running it twice on one library yields
     * the same string, and changing any row changes it.
     */
    suspend fun fingerprint(db: AppDatabase, filesRoot: File): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        // Tables arrive in name order, so the digest doesn't depend on map order; the NUL keeps a
        // table name from running into its data.
        dumpTables(db, PathTokens(filesRoot)).forEach { (table, dump) ->
            digest.update("$table\u0000".encodeToByteArray())
            digest.update(dump.columns.toString().encodeToByteArray())
            json.encodeToString(TableDump.serializer(), dump).let { digest.update(it.encodeToByteArray()) }
        }
        // Files add only their path and modification time, not their contents, sorted so walk
        // order can't change the result.
        filesRoot.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
            digest.update(file.relativeTo(filesRoot).path.encodeToByteArray())
            digest.update(file.lastModified().toString().encodeToByteArray())
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ── Restore ─────────────────────────────────────────────────────────────

    /**
     * Replaces the whole library with an archive. Destructive by intent: this
     * replaces everything, it does not merge.
     */
    suspend fun restore(db: AppDatabase, filesRoot: File, archive: File): Counts =
        withContext(Dispatchers.IO) {
            ZipFile(archive).use { zip ->
                val manifest = readManifest(zip)
                // This runs before anything is deleted, so a rejected archive leaves the library
                // untouched.
                if (manifest.schemaVersion > schemaVersion(db)) {
                    throw IllegalArgumentException(
                        "That backup was made by a newer version of Tordetia. Update the app to restore it."
                    )
                }
                val tokens = PathTokens(filesRoot)
                // All row changes share one transaction: if any insert throws, it rolls back and
                // the old rows survive.
                db.useWriterConnection { connection ->
                    connection.immediateTransaction {
                        // Foreign keys are checked at commit, so table order doesn't matter here.
                        usePrepared("PRAGMA defer_foreign_keys = ON") { it.step() }
                        val existing = usePrepared(TABLES_SQL) { walk ->
                            buildList { while (walk.step()) add(walk.getText(0)) }
                        }.filterNot { it in SKIP_TABLES }
                        // Every existing table is emptied, including those the archive doesn't
                        // mention.
                        for (table in existing) usePrepared("DELETE FROM `$table`") { it.step() }
                        for ((table, dump) in manifest.tables) {
                            // Tables unknown to this schema are dropped, and an empty column list
                            // would make an invalid INSERT.
                            if (table in SKIP_TABLES || table !in existing || dump.columns.isEmpty()) continue
                            // Backticks inside a column name are doubled so the quoted identifier
                            // stays intact.
                            val columns = dump.columns.joinToString(", ") { "`" + it.replace("`", "``") + "`" }
                            val params = dump.columns.joinToString(", ") { "?" }
                            usePrepared("INSERT INTO `$table` ($columns) VALUES ($params)") { st ->
                                for (row in dump.rows) {
                                    // Bindings are cleared per row, so a row shorter than the
                                    // column list leaves the rest NULL rather than the previous
                                    // row's values.
                                    st.reset()
                                    st.clearBindings()
                                    row.forEachIndexed { i, value -> bind(st, i + 1, value, tokens) }
                                    st.step()
                                }
                            }
                        }
                    }
                }
                // Files are replaced only after the rows committed; anything outside FILE_FOLDERS
                // is kept.
                for (folder in FILE_FOLDERS) File(filesRoot, folder).deleteRecursively()
                // Comparing canonical paths resolves "..": an entry "../x" ends up outside root
                // and fails the check below.
                val root = filesRoot.canonicalFile
                for (path in manifest.files) {
                    // A listed file with no zip entry is skipped.
                    val entry = zip.getEntry(FILES_PREFIX + path) ?: continue
                    val target = File(root, path).canonicalFile
                    // Entries must stay inside the files folder.
                    if (!target.toPath().startsWith(root.toPath())) continue
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
                countsOf(manifest.tables, manifest.files.size)
            }
        }

    private fun readManifest(zip: ZipFile): Manifest {
        val entry = zip.getEntry(MANIFEST) ?: throw IllegalArgumentException("That file isn't an Tordetia backup.")
        val text = zip.getInputStream(entry).use { it.readBytes().decodeToString() }
        // Any parse failure becomes one message; the format check runs after getOrElse, so its own
        // message is kept.
        return runCatching {
            json.decodeFromString(Manifest.serializer(), text)
        }.getOrElse { throw IllegalArgumentException("That backup is damaged and can't be read.") }
            .also {
                // Only archives of this layout version can be restored.
                require(it.format in 2..FORMAT) {
                    "That backup was made by a different version of Tordetia (format ${it.format})."
                }
            }
    }

    // ── Database tables, generically ────────────────────────────────────────

    private suspend fun schemaVersion(db: AppDatabase): Int =
        db.useReaderConnection { it.usePrepared("PRAGMA user_version") { st -> st.step(); st.getInt(0) } }

    private suspend fun dumpTables(db: AppDatabase, tokens: PathTokens): Map<String, TableDump> =
        db.useReaderConnection { connection ->
            val tables = connection.usePrepared(TABLES_SQL) { walk ->
                buildList { while (walk.step()) add(walk.getText(0)) }
            }.filterNot { it in SKIP_TABLES }
            // Keeps the name order from TABLES_SQL.
            val dumps = LinkedHashMap<String, TableDump>()
            for (table in tables) {
                dumps[table] = connection.usePrepared("SELECT * FROM `$table`") { st ->
                    val columns = List(st.getColumnCount()) { st.getColumnName(it) }
                    val data = ArrayList<List<JsonElement>>()
                    while (st.step()) {
                        data.add(columns.indices.map { i -> st.cell(i, tokens) })
                    }
                    TableDump(columns, data)
                }
            }
            dumps
        }

    /**
     * These are SQLite's column type codes; NULL (5) falls to the else branch.
     */
    private fun SQLiteStatement.cell(i: Int, tokens: PathTokens): JsonElement = when (getColumnType(i)) {
        SQLITE_INTEGER -> JsonPrimitive(getLong(i))
        SQLITE_FLOAT -> JsonPrimitive(getDouble(i))
        SQLITE_TEXT -> JsonPrimitive(tokens.tokenize(getText(i)))
        SQLITE_BLOB -> buildJsonObject { put("b64", Base64.getEncoder().encodeToString(getBlob(i))) }
        else -> JsonNull
    }

    private fun bind(st: SQLiteStatement, index: Int, value: JsonElement, tokens: PathTokens) =
        when {
            value is JsonNull -> st.bindNull(index)
            // Blobs travel as {"b64": ...}; an object without that key restores as NULL.
            value is JsonObject -> value["b64"]?.jsonPrimitive?.content
                ?.let { st.bindBlob(index, Base64.getDecoder().decode(it)) } ?: st.bindNull(index)
            value is JsonPrimitive && value.isString -> st.bindText(index, tokens.concretize(value.content))
            value is JsonPrimitive -> value.content.let {
                // Only plain integers go back as INTEGER: "42" binds 42 as a long, while "42.0"
                // and "1e3" bind as doubles.
                if (value.longOrNull != null && '.' !in it && !it.contains('e', ignoreCase = true)) {
                    st.bindLong(index, value.longOrNull!!)
                } else st.bindDouble(index, it.toDouble())
            }
            else -> st.bindNull(index)
        }

    // ── Files ───────────────────────────────────────────────────────────────

    /** Paths of every file under [FILE_FOLDERS], relative to [filesRoot] with forward slashes. */
    private fun libraryFiles(filesRoot: File): List<String> = FILE_FOLDERS.flatMap { folder ->
        val dir = File(filesRoot, folder)
        // A missing folder contributes no files.
        if (!dir.isDirectory) emptyList()
        else dir.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(filesRoot).invariantSeparatorsPath }
            .sorted()
            .toList()
    }

    // Notebooks and pages count only rows whose deletedAt is null.
    private fun countsOf(tables: Map<String, TableDump>, files: Int): Counts {
        fun rows(table: String): Int = tables[table]?.rows?.size ?: 0

        fun liveRows(table: String): Int {
            val dump = tables[table] ?: return 0
            // Without a deletedAt column every row counts; a row too short to reach it isn't
            // counted as live.
            val deleted = dump.columns.indexOf("deletedAt")
            return if (deleted < 0) dump.rows.size
            else dump.rows.count { it.getOrNull(deleted) is JsonNull }
        }

        return Counts(
            liveRows("notebooks"),
            liveRows("pages"),
            rows("flashcards"),
            rows("decks"),
            rows("goals"),
            rows("memory_documents"),
            files,
        )
    }

    // ── Paths ───────────────────────────────────────────────────────────────

    /**
     * Absolute paths to the files folder are replaced with tokens on the way
     * out and expanded to *this* device's folder on the way in, so stored
     * paths keep pointing at the library's files after a restore.
     */
    private class PathTokens(root: File) {
        /**
         * Order matters for tokenize: the URI form contains the plain path, so it must be replaced
         * first. With root /data/x, "file:/data/x/a.png" becomes "{{TORDETIA_FILES_URI}}/a.png"
         * instead of "file:{{...}}/a.png". Where the path has no backslashes, the JSON, plain and
         * slash forms are equal and the JSON token wins.
         */
        private val pairs = listOf(
            "{{TORDETIA_FILES_URI}}" to root.absoluteFile.toURI().toString().trimEnd('/'),
            "{{TORDETIA_FILES_JSON}}" to root.absolutePath.trimEnd('\\', '/').replace("\\", "\\\\"),
            "{{TORDETIA_FILES}}" to root.absolutePath.trimEnd('\\', '/'),
            "{{TORDETIA_FILES_SLASH}}" to root.absolutePath.trimEnd('\\', '/').replace('\\', '/'),
        )

        fun tokenize(text: String): String {
            var result = text
            for ((token, path) in pairs) if (path in result) result = result.replace(path, token)
            return result
        }

        fun concretize(text: String): String {
            // Text with no token prefix is returned as is, skipping four replace passes.
            if ("{{TORDETIA_FILES" !in text) return text
            var result = text
            // No token is a substring of another, because each ends in "}}".
            for ((token, path) in pairs) result = result.replace(token, path)
            return result
        }
    }

    /** One table as an archive stores it: column names and rows of JSON cells. */
    @Serializable
    internal data class TableDump(val columns: List<String>, val rows: List<List<JsonElement>>)

    /**
     * Only format is required; older or partial manifests take the defaults below.
     */
    @Serializable
    internal data class Manifest(
        val format: Int,
        val app: String = "",
        val schemaVersion: Int = 0,
        val exportedAt: Long = 0,
        val tables: Map<String, TableDump> = emptyMap(),
        val files: List<String> = emptyList(),
    )

    /** What an archive or library holds. */
    data class Counts(
        val notebooks: Int,
        val pages: Int,
        val flashcards: Int,
        val decks: Int,
        val goals: Int,
        val materials: Int,
        val files: Int,
    ) {
        /** A short summary; flashcards, goals and materials are listed only when there are any. */
        fun describe(): String = buildList {
            // Notebooks and pages always appear, even at zero; decks and files are never listed.
            // Counts(1, 3, 0, 2, 0, 0, 5) reads "1 notebook, 3 pages".
            add("$notebooks notebook${plural(notebooks)}")
            add("$pages page${plural(pages)}")
            if (flashcards > 0) add("$flashcards flashcard${plural(flashcards)}")
            if (goals > 0) add("$goals goal${plural(goals)}")
            if (materials > 0) add("$materials material${plural(materials)}")
        }.joinToString(", ")

        /**
         * Zero takes the plural: "0 pages".
         */
        private fun plural(n: Int) = if (n == 1) "" else "s"
    }
}
