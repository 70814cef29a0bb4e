/*
 * Declares the Room database over eleven entity tables at schema version 16, gives one DAO
 * accessor per area, and holds the step migrations from version 12 to 16. build opens the file
 * with the bundled SQLite driver, runs queries on the IO dispatcher, and registers the four
 * migrations so Room can chain them: a v12 file goes 12→13→14→15→16 in order. The withTransaction
 * extension lets callers group several DAO calls into one write transaction.
 */
package com.tordetia.app.data.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.immediateTransaction
import androidx.room.migration.Migration
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * The version must equal the end version of the newest migration in build; raising it without
 * adding a matching Migration sends existing files down the destructive fallback.
 */
@Database(
    entities = [
        Notebook::class, Section::class, Page::class, PageLink::class,
        MemoryDocument::class, MemoryChunk::class, Goal::class, Flashcard::class, Deck::class,
        MaterialPart::class, MaterialQuestion::class,
    ],
    version = 16,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun notebookDao(): NotebookDao
    abstract fun sectionDao(): SectionDao
    abstract fun pageDao(): PageDao
    abstract fun pageLinkDao(): PageLinkDao
    abstract fun memoryDao(): MemoryDao
    abstract fun goalDao(): GoalDao
    abstract fun flashcardDao(): FlashcardDao
    abstract fun deckDao(): DeckDao
    abstract fun materialDao(): MaterialDao

    companion object {
        /** v12 → v13: adds the `decks` table and a nullable `deckId` on flashcards. */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            // The decks columns must match the Deck entity's fields and nullability, since Room
            // checks the schema after migrating; existing flashcard rows get NULL in the new
            // deckId column because it has no default.
            override fun migrate(connection: SQLiteConnection) {
                connection.prepare(
                    "CREATE TABLE IF NOT EXISTS `decks` " +
                        "(`id` TEXT NOT NULL, `title` TEXT NOT NULL, `prompt` TEXT NOT NULL, " +
                        "`shapeName` TEXT NOT NULL, `colorIndex` INTEGER NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                ).use { it.step() }
                connection.prepare("ALTER TABLE `flashcards` ADD COLUMN `deckId` TEXT")
                    .use { it.step() }
            }
        }

        /** v13 → v14: goals gain a `status` column, defaulting to TODO. */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(connection: SQLiteConnection) {
                connection.prepare(
                    "ALTER TABLE `goals` ADD COLUMN `status` TEXT NOT NULL DEFAULT 'TODO'",
                ).use { it.step() }
                // Carry the old checkbox forward: anything ticked done becomes DONE.
                connection.prepare("UPDATE `goals` SET `status` = 'DONE' WHERE `isDone` = 1")
                    .use { it.step() }
            }
        }

        /** v14 → v15: pages gain a `position` column for their sort order. */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            // Every existing page gets position 0, so pages that were already stored all tie on
            // sort order.
            override fun migrate(connection: SQLiteConnection) {
                connection.prepare(
                    "ALTER TABLE `pages` ADD COLUMN `position` INTEGER NOT NULL DEFAULT 0",
                ).use { it.step() }
            }
        }

        /**
         * v15 → v16: documents gain their kind + page count, chunks gain part/page metadata,
         * and two new tables hold the material parts and questions of a document.
         */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            // Statements run one by one in list order, so each table exists before its index.
            // Existing documents get kind '' and pageCount 0, and existing chunks get partIndex 0
            // and page 0. The index names follow Room's index_<table>_<column> pattern.
            override fun migrate(connection: SQLiteConnection) {
                listOf(
                    "ALTER TABLE `memory_documents` ADD COLUMN `kind` TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `memory_documents` ADD COLUMN `pageCount` INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE `memory_chunks` ADD COLUMN `partIndex` INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE `memory_chunks` ADD COLUMN `page` INTEGER NOT NULL DEFAULT 0",
                    "CREATE TABLE IF NOT EXISTS `material_parts` " +
                        "(`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, " +
                        "`level` INTEGER NOT NULL, `title` TEXT NOT NULL, `pageStart` INTEGER NOT NULL, " +
                        "`pageEnd` INTEGER NOT NULL, `chars` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                        "FOREIGN KEY(`documentId`) REFERENCES `memory_documents`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )",
                    "CREATE INDEX IF NOT EXISTS `index_material_parts_documentId` " +
                        "ON `material_parts` (`documentId`)",
                    "CREATE TABLE IF NOT EXISTS `material_questions` " +
                        "(`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, " +
                        "`partTitle` TEXT NOT NULL, `question` TEXT NOT NULL, `answer` TEXT NOT NULL, " +
                        "`marks` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                        "FOREIGN KEY(`documentId`) REFERENCES `memory_documents`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )",
                    "CREATE INDEX IF NOT EXISTS `index_material_questions_documentId` " +
                        "ON `material_questions` (`documentId`)",
                ).forEach { sql -> connection.prepare(sql).use { it.step() } }
            }
        }

        /**
         * mkdirs creates the missing parent directories so the driver can create the file; its
         * result is ignored, and a bare file name has no parent, so nothing is created.
         */
        fun build(file: File): AppDatabase {
            file.parentFile?.mkdirs()
            // Passing true drops every table, so a file below version 12, or on any version with
            // no migration path, loses all of its stored data.
            return Room.databaseBuilder<AppDatabase>(file.absolutePath)
                .setDriver(BundledSQLiteDriver())
                .setQueryCoroutineContext(Dispatchers.IO)
                .addMigrations(MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16)
                // Versions without a migration path are recreated from scratch.
                .fallbackToDestructiveMigration(true)
                .build()
        }
    }
}

/**
 * Runs [block] inside an immediate transaction on the writer connection.
 */
suspend fun <R> AppDatabase.withTransaction(block: suspend () -> R): R =
    useWriterConnection { txn ->
        txn.immediateTransaction {
            // immediateTransaction takes the write lock when the transaction begins. The block's
            // result is returned, and an exception from the block rolls the transaction back and
            // propagates to the caller.
            block()
        }
    }
