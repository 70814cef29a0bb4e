package com.tordetia.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _notebookDao: Lazy<NotebookDao> = lazy {
    NotebookDao_Impl(this)
  }

  private val _sectionDao: Lazy<SectionDao> = lazy {
    SectionDao_Impl(this)
  }

  private val _pageDao: Lazy<PageDao> = lazy {
    PageDao_Impl(this)
  }

  private val _pageLinkDao: Lazy<PageLinkDao> = lazy {
    PageLinkDao_Impl(this)
  }

  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  private val _goalDao: Lazy<GoalDao> = lazy {
    GoalDao_Impl(this)
  }

  private val _flashcardDao: Lazy<FlashcardDao> = lazy {
    FlashcardDao_Impl(this)
  }

  private val _deckDao: Lazy<DeckDao> = lazy {
    DeckDao_Impl(this)
  }

  private val _materialDao: Lazy<MaterialDao> = lazy {
    MaterialDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(16,
        "2b4260da346bdceedb0949d15c3eea92", "efd3fc62aa34000ec2c549fb7c7601d0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notebooks` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `colorIndex` INTEGER NOT NULL, `position` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL DEFAULT 0, `deletedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sections` (`id` TEXT NOT NULL, `notebookId` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL DEFAULT 0, `deletedAt` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`notebookId`) REFERENCES `notebooks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sections_notebookId` ON `sections` (`notebookId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pages` (`id` TEXT NOT NULL, `sectionId` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `bodyContent` TEXT NOT NULL DEFAULT '', `tags` TEXT NOT NULL DEFAULT '', `isPinned` INTEGER NOT NULL DEFAULT 0, `writingMode` TEXT NOT NULL DEFAULT '', `enhanceMode` TEXT NOT NULL DEFAULT '', `aiApplyMode` TEXT NOT NULL DEFAULT '', `position` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`sectionId`) REFERENCES `sections`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pages_sectionId` ON `pages` (`sectionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pages_title` ON `pages` (`title`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `page_links` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourcePageId` TEXT NOT NULL, `targetPageId` TEXT NOT NULL, FOREIGN KEY(`sourcePageId`) REFERENCES `pages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`targetPageId`) REFERENCES `pages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_page_links_sourcePageId_targetPageId` ON `page_links` (`sourcePageId`, `targetPageId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_page_links_targetPageId` ON `page_links` (`targetPageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_documents` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `status` TEXT NOT NULL, `chunkCount` INTEGER NOT NULL, `error` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `kind` TEXT NOT NULL DEFAULT '', `pageCount` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_chunks` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `partIndex` INTEGER NOT NULL DEFAULT 0, `page` INTEGER NOT NULL DEFAULT 0, `summary` TEXT NOT NULL, `keyTerms` TEXT NOT NULL, `facts` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`documentId`) REFERENCES `memory_documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_chunks_documentId` ON `memory_chunks` (`documentId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `goals` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `targetDate` INTEGER, `isDone` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `status` TEXT NOT NULL DEFAULT 'TODO', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flashcards` (`id` TEXT NOT NULL, `question` TEXT NOT NULL, `answer` TEXT NOT NULL, `sourcePageId` TEXT, `nextReviewAt` INTEGER NOT NULL, `intervalDays` INTEGER NOT NULL, `ease` REAL NOT NULL, `reps` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `deckId` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_flashcards_nextReviewAt` ON `flashcards` (`nextReviewAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `decks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `prompt` TEXT NOT NULL, `shapeName` TEXT NOT NULL, `colorIndex` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `material_parts` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `level` INTEGER NOT NULL, `title` TEXT NOT NULL, `pageStart` INTEGER NOT NULL, `pageEnd` INTEGER NOT NULL, `chars` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`documentId`) REFERENCES `memory_documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_material_parts_documentId` ON `material_parts` (`documentId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `material_questions` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, `partTitle` TEXT NOT NULL, `question` TEXT NOT NULL, `answer` TEXT NOT NULL, `marks` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`documentId`) REFERENCES `memory_documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_material_questions_documentId` ON `material_questions` (`documentId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b4260da346bdceedb0949d15c3eea92')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `notebooks`")
        connection.execSQL("DROP TABLE IF EXISTS `sections`")
        connection.execSQL("DROP TABLE IF EXISTS `pages`")
        connection.execSQL("DROP TABLE IF EXISTS `page_links`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_documents`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_chunks`")
        connection.execSQL("DROP TABLE IF EXISTS `goals`")
        connection.execSQL("DROP TABLE IF EXISTS `flashcards`")
        connection.execSQL("DROP TABLE IF EXISTS `decks`")
        connection.execSQL("DROP TABLE IF EXISTS `material_parts`")
        connection.execSQL("DROP TABLE IF EXISTS `material_questions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsNotebooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotebooks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotebooks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotebooks.put("colorIndex", TableInfo.Column("colorIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotebooks.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotebooks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotebooks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsNotebooks.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotebooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotebooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotebooks: TableInfo = TableInfo("notebooks", _columnsNotebooks,
            _foreignKeysNotebooks, _indicesNotebooks)
        val _existingNotebooks: TableInfo = read(connection, "notebooks")
        if (!_infoNotebooks.equals(_existingNotebooks)) {
          return ValidationResult(false, """
              |notebooks(com.tordetia.app.data.db.Notebook).
              | Expected:
              |""".trimMargin() + _infoNotebooks + """
              |
              | Found:
              |""".trimMargin() + _existingNotebooks)
        }
        val _columnsSections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSections.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("notebookId", TableInfo.Column("notebookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSections.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSections.add(TableInfo.ForeignKey("notebooks", "CASCADE", "NO ACTION",
            listOf("notebookId"), listOf("id")))
        val _indicesSections: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSections.add(TableInfo.Index("index_sections_notebookId", false,
            listOf("notebookId"), listOf("ASC")))
        val _infoSections: TableInfo = TableInfo("sections", _columnsSections, _foreignKeysSections,
            _indicesSections)
        val _existingSections: TableInfo = read(connection, "sections")
        if (!_infoSections.equals(_existingSections)) {
          return ValidationResult(false, """
              |sections(com.tordetia.app.data.db.Section).
              | Expected:
              |""".trimMargin() + _infoSections + """
              |
              | Found:
              |""".trimMargin() + _existingSections)
        }
        val _columnsPages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("sectionId", TableInfo.Column("sectionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("bodyContent", TableInfo.Column("bodyContent", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("tags", TableInfo.Column("tags", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("isPinned", TableInfo.Column("isPinned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("writingMode", TableInfo.Column("writingMode", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("enhanceMode", TableInfo.Column("enhanceMode", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("aiApplyMode", TableInfo.Column("aiApplyMode", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("position", TableInfo.Column("position", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPages.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPages.add(TableInfo.ForeignKey("sections", "CASCADE", "NO ACTION",
            listOf("sectionId"), listOf("id")))
        val _indicesPages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPages.add(TableInfo.Index("index_pages_sectionId", false, listOf("sectionId"),
            listOf("ASC")))
        _indicesPages.add(TableInfo.Index("index_pages_title", false, listOf("title"),
            listOf("ASC")))
        val _infoPages: TableInfo = TableInfo("pages", _columnsPages, _foreignKeysPages, _indicesPages)
        val _existingPages: TableInfo = read(connection, "pages")
        if (!_infoPages.equals(_existingPages)) {
          return ValidationResult(false, """
              |pages(com.tordetia.app.data.db.Page).
              | Expected:
              |""".trimMargin() + _infoPages + """
              |
              | Found:
              |""".trimMargin() + _existingPages)
        }
        val _columnsPageLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPageLinks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPageLinks.put("sourcePageId", TableInfo.Column("sourcePageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPageLinks.put("targetPageId", TableInfo.Column("targetPageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPageLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPageLinks.add(TableInfo.ForeignKey("pages", "CASCADE", "NO ACTION",
            listOf("sourcePageId"), listOf("id")))
        _foreignKeysPageLinks.add(TableInfo.ForeignKey("pages", "CASCADE", "NO ACTION",
            listOf("targetPageId"), listOf("id")))
        val _indicesPageLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPageLinks.add(TableInfo.Index("index_page_links_sourcePageId_targetPageId", true,
            listOf("sourcePageId", "targetPageId"), listOf("ASC", "ASC")))
        _indicesPageLinks.add(TableInfo.Index("index_page_links_targetPageId", false,
            listOf("targetPageId"), listOf("ASC")))
        val _infoPageLinks: TableInfo = TableInfo("page_links", _columnsPageLinks,
            _foreignKeysPageLinks, _indicesPageLinks)
        val _existingPageLinks: TableInfo = read(connection, "page_links")
        if (!_infoPageLinks.equals(_existingPageLinks)) {
          return ValidationResult(false, """
              |page_links(com.tordetia.app.data.db.PageLink).
              | Expected:
              |""".trimMargin() + _infoPageLinks + """
              |
              | Found:
              |""".trimMargin() + _existingPageLinks)
        }
        val _columnsMemoryDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryDocuments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("chunkCount", TableInfo.Column("chunkCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("error", TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("kind", TableInfo.Column("kind", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryDocuments.put("pageCount", TableInfo.Column("pageCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryDocuments: TableInfo = TableInfo("memory_documents",
            _columnsMemoryDocuments, _foreignKeysMemoryDocuments, _indicesMemoryDocuments)
        val _existingMemoryDocuments: TableInfo = read(connection, "memory_documents")
        if (!_infoMemoryDocuments.equals(_existingMemoryDocuments)) {
          return ValidationResult(false, """
              |memory_documents(com.tordetia.app.data.db.MemoryDocument).
              | Expected:
              |""".trimMargin() + _infoMemoryDocuments + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryDocuments)
        }
        val _columnsMemoryChunks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryChunks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("documentId", TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("partIndex", TableInfo.Column("partIndex", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("page", TableInfo.Column("page", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("keyTerms", TableInfo.Column("keyTerms", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryChunks.put("facts", TableInfo.Column("facts", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryChunks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMemoryChunks.add(TableInfo.ForeignKey("memory_documents", "CASCADE",
            "NO ACTION", listOf("documentId"), listOf("id")))
        val _indicesMemoryChunks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMemoryChunks.add(TableInfo.Index("index_memory_chunks_documentId", false,
            listOf("documentId"), listOf("ASC")))
        val _infoMemoryChunks: TableInfo = TableInfo("memory_chunks", _columnsMemoryChunks,
            _foreignKeysMemoryChunks, _indicesMemoryChunks)
        val _existingMemoryChunks: TableInfo = read(connection, "memory_chunks")
        if (!_infoMemoryChunks.equals(_existingMemoryChunks)) {
          return ValidationResult(false, """
              |memory_chunks(com.tordetia.app.data.db.MemoryChunk).
              | Expected:
              |""".trimMargin() + _infoMemoryChunks + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryChunks)
        }
        val _columnsGoals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGoals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("targetDate", TableInfo.Column("targetDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("isDone", TableInfo.Column("isDone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoals.put("status", TableInfo.Column("status", "TEXT", true, 0, "'TODO'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGoals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGoals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGoals: TableInfo = TableInfo("goals", _columnsGoals, _foreignKeysGoals,
            _indicesGoals)
        val _existingGoals: TableInfo = read(connection, "goals")
        if (!_infoGoals.equals(_existingGoals)) {
          return ValidationResult(false, """
              |goals(com.tordetia.app.data.db.Goal).
              | Expected:
              |""".trimMargin() + _infoGoals + """
              |
              | Found:
              |""".trimMargin() + _existingGoals)
        }
        val _columnsFlashcards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFlashcards.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("question", TableInfo.Column("question", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("sourcePageId", TableInfo.Column("sourcePageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("nextReviewAt", TableInfo.Column("nextReviewAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("intervalDays", TableInfo.Column("intervalDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("ease", TableInfo.Column("ease", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("reps", TableInfo.Column("reps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("deckId", TableInfo.Column("deckId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlashcards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlashcards: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFlashcards.add(TableInfo.Index("index_flashcards_nextReviewAt", false,
            listOf("nextReviewAt"), listOf("ASC")))
        val _infoFlashcards: TableInfo = TableInfo("flashcards", _columnsFlashcards,
            _foreignKeysFlashcards, _indicesFlashcards)
        val _existingFlashcards: TableInfo = read(connection, "flashcards")
        if (!_infoFlashcards.equals(_existingFlashcards)) {
          return ValidationResult(false, """
              |flashcards(com.tordetia.app.data.db.Flashcard).
              | Expected:
              |""".trimMargin() + _infoFlashcards + """
              |
              | Found:
              |""".trimMargin() + _existingFlashcards)
        }
        val _columnsDecks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDecks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecks.put("prompt", TableInfo.Column("prompt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecks.put("shapeName", TableInfo.Column("shapeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecks.put("colorIndex", TableInfo.Column("colorIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDecks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDecks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDecks: TableInfo = TableInfo("decks", _columnsDecks, _foreignKeysDecks,
            _indicesDecks)
        val _existingDecks: TableInfo = read(connection, "decks")
        if (!_infoDecks.equals(_existingDecks)) {
          return ValidationResult(false, """
              |decks(com.tordetia.app.data.db.Deck).
              | Expected:
              |""".trimMargin() + _infoDecks + """
              |
              | Found:
              |""".trimMargin() + _existingDecks)
        }
        val _columnsMaterialParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMaterialParts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialParts.put("documentId", TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialParts.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialParts.put("level", TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialParts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialParts.put("pageStart", TableInfo.Column("pageStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialParts.put("pageEnd", TableInfo.Column("pageEnd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialParts.put("chars", TableInfo.Column("chars", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMaterialParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMaterialParts.add(TableInfo.ForeignKey("memory_documents", "CASCADE",
            "NO ACTION", listOf("documentId"), listOf("id")))
        val _indicesMaterialParts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMaterialParts.add(TableInfo.Index("index_material_parts_documentId", false,
            listOf("documentId"), listOf("ASC")))
        val _infoMaterialParts: TableInfo = TableInfo("material_parts", _columnsMaterialParts,
            _foreignKeysMaterialParts, _indicesMaterialParts)
        val _existingMaterialParts: TableInfo = read(connection, "material_parts")
        if (!_infoMaterialParts.equals(_existingMaterialParts)) {
          return ValidationResult(false, """
              |material_parts(com.tordetia.app.data.db.MaterialPart).
              | Expected:
              |""".trimMargin() + _infoMaterialParts + """
              |
              | Found:
              |""".trimMargin() + _existingMaterialParts)
        }
        val _columnsMaterialQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMaterialQuestions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialQuestions.put("documentId", TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialQuestions.put("partIndex", TableInfo.Column("partIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialQuestions.put("partTitle", TableInfo.Column("partTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialQuestions.put("question", TableInfo.Column("question", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialQuestions.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialQuestions.put("marks", TableInfo.Column("marks", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialQuestions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMaterialQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMaterialQuestions.add(TableInfo.ForeignKey("memory_documents", "CASCADE",
            "NO ACTION", listOf("documentId"), listOf("id")))
        val _indicesMaterialQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMaterialQuestions.add(TableInfo.Index("index_material_questions_documentId", false,
            listOf("documentId"), listOf("ASC")))
        val _infoMaterialQuestions: TableInfo = TableInfo("material_questions",
            _columnsMaterialQuestions, _foreignKeysMaterialQuestions, _indicesMaterialQuestions)
        val _existingMaterialQuestions: TableInfo = read(connection, "material_questions")
        if (!_infoMaterialQuestions.equals(_existingMaterialQuestions)) {
          return ValidationResult(false, """
              |material_questions(com.tordetia.app.data.db.MaterialQuestion).
              | Expected:
              |""".trimMargin() + _infoMaterialQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingMaterialQuestions)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "notebooks", "sections",
        "pages", "page_links", "memory_documents", "memory_chunks", "goals", "flashcards", "decks",
        "material_parts", "material_questions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(NotebookDao::class, NotebookDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SectionDao::class, SectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PageDao::class, PageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PageLinkDao::class, PageLinkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GoalDao::class, GoalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FlashcardDao::class, FlashcardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeckDao::class, DeckDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MaterialDao::class, MaterialDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun notebookDao(): NotebookDao {
    return _notebookDao.value
  }

  public override fun sectionDao(): SectionDao {
    return _sectionDao.value
  }

  public override fun pageDao(): PageDao {
    return _pageDao.value
  }

  public override fun pageLinkDao(): PageLinkDao {
    return _pageLinkDao.value
  }

  public override fun memoryDao(): MemoryDao {
    return _memoryDao.value
  }

  public override fun goalDao(): GoalDao {
    return _goalDao.value
  }

  public override fun flashcardDao(): FlashcardDao {
    return _flashcardDao.value
  }

  public override fun deckDao(): DeckDao {
    return _deckDao.value
  }

  public override fun materialDao(): MaterialDao {
    return _materialDao.value
  }
}
