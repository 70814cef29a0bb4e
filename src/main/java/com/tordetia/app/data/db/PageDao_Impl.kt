package com.tordetia.app.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST"])
public class PageDao_Impl(
  __db: RoomDatabase,
) : PageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPage: EntityInsertAdapter<Page>

  private val __updateAdapterOfPage: EntityDeleteOrUpdateAdapter<Page>

  init {
    this.__db = __db
    this.__insertAdapterOfPage = PageInsertAdapter()
    this.__updateAdapterOfPage = PageUpdateAdapter()
  }

  public override fun observeForSection(sectionId: String): Flow<List<Page>> {
    val _sql: String = "SELECT * FROM pages WHERE sectionId = ? AND deletedAt IS NULL ORDER BY position, createdAt, id"
    return createFlow(__db, false, arrayOf("pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sectionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getForSection(sectionId: String): List<Page> {
    val _sql: String = "SELECT * FROM pages WHERE sectionId = ? AND deletedAt IS NULL ORDER BY position, createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sectionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun maxPosition(sectionId: String): Int? {
    val _sql: String = "SELECT MAX(position) FROM pages WHERE sectionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sectionId)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPosition(id: String, position: Int) {
    val _sql: String = "UPDATE pages SET position = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, position.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTrashed(): Flow<List<Page>> {
    val _sql: String = "SELECT p.* FROM pages p JOIN sections s ON p.sectionId = s.id JOIN notebooks n ON s.notebookId = n.id WHERE p.deletedAt IS NOT NULL AND s.deletedAt IS NULL AND n.deletedAt IS NULL ORDER BY p.deletedAt DESC"
    return createFlow(__db, false, arrayOf("pages", "sections", "notebooks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeById(id: String): Flow<Page?> {
    val _sql: String = "SELECT * FROM pages WHERE id = ?"
    return createFlow(__db, false, arrayOf("pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: Page?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLive(): Flow<List<Page>> {
    val _sql: String = "SELECT * FROM pages WHERE deletedAt IS NULL"
    return createFlow(__db, false, arrayOf("pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllLive(): List<Page> {
    val _sql: String = "SELECT * FROM pages WHERE deletedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): Page? {
    val _sql: String = "SELECT * FROM pages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: Page?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByTitle(title: String): Page? {
    val _sql: String = "SELECT * FROM pages WHERE title = ? COLLATE NOCASE AND deletedAt IS NULL LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: Page?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countLiveByTitle(title: String, excludeId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM pages WHERE title = ? COLLATE NOCASE AND deletedAt IS NULL AND id != ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, excludeId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTagStrings(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT tags FROM pages WHERE deletedAt IS NULL AND tags != ''"
    return createFlow(__db, false, arrayOf("pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPinned(id: String, pinned: Boolean) {
    val _sql: String = "UPDATE pages SET isPinned = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (pinned) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setTags(id: String, tags: String) {
    val _sql: String = "UPDATE pages SET tags = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tags)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setTitle(id: String, title: String, ts: Long) {
    val _sql: String = "UPDATE pages SET title = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setWritingMode(id: String, mode: String) {
    val _sql: String = "UPDATE pages SET writingMode = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mode)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setEnhanceMode(id: String, style: String) {
    val _sql: String = "UPDATE pages SET enhanceMode = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, style)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setAiApplyMode(id: String, mode: String) {
    val _sql: String = "UPDATE pages SET aiApplyMode = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mode)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeBacklinks(pageId: String): Flow<List<Page>> {
    val _sql: String = "SELECT p.* FROM pages p INNER JOIN page_links l ON p.id = l.sourcePageId WHERE l.targetPageId = ? AND p.deletedAt IS NULL ORDER BY p.title COLLATE NOCASE"
    return createFlow(__db, false, arrayOf("pages", "page_links")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(page: Page): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPage.insert(_connection, page)
  }

  public override suspend fun update(page: Page): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfPage.handle(_connection, page)
  }

  public override suspend fun updateContent(id: String, title: String, body: String, bodyContent: String, ts: Long) {
    val _sql: String = "UPDATE pages SET title = ?, body = ?, bodyContent = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, body)
        _argIndex = 3
        _stmt.bindText(_argIndex, bodyContent)
        _argIndex = 4
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun softDelete(id: String, ts: Long) {
    val _sql: String = "UPDATE pages SET deletedAt = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restore(id: String, ts: Long) {
    val _sql: String = "UPDATE pages SET deletedAt = NULL, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun softDeleteForSection(sectionId: String, ts: Long) {
    val _sql: String = "UPDATE pages SET deletedAt = ?, updatedAt = ? WHERE sectionId = ? AND deletedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindText(_argIndex, sectionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreForSection(sectionId: String, cascadeTs: Long, restoreTs: Long) {
    val _sql: String = "UPDATE pages SET deletedAt = NULL, updatedAt = ? WHERE sectionId = ? AND deletedAt = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, restoreTs)
        _argIndex = 2
        _stmt.bindText(_argIndex, sectionId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, cascadeTs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun softDeleteForNotebook(notebookId: String, ts: Long) {
    val _sql: String = "UPDATE pages SET deletedAt = ?, updatedAt = ? WHERE deletedAt IS NULL AND sectionId IN (SELECT id FROM sections WHERE notebookId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindText(_argIndex, notebookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreForNotebook(notebookId: String, cascadeTs: Long, restoreTs: Long) {
    val _sql: String = "UPDATE pages SET deletedAt = NULL, updatedAt = ? WHERE deletedAt = ? AND sectionId IN (SELECT id FROM sections WHERE notebookId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, restoreTs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, cascadeTs)
        _argIndex = 3
        _stmt.bindText(_argIndex, notebookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM pages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllPageTitles(): List<String> {
    val _sql: String = "SELECT title FROM pages WHERE deletedAt IS NULL ORDER BY title COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<Page> {
    val _sql: String = "SELECT * FROM pages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfBodyContent: Int = getColumnIndexOrThrow(_stmt, "bodyContent")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfWritingMode: Int = getColumnIndexOrThrow(_stmt, "writingMode")
        val _columnIndexOfEnhanceMode: Int = getColumnIndexOrThrow(_stmt, "enhanceMode")
        val _columnIndexOfAiApplyMode: Int = getColumnIndexOrThrow(_stmt, "aiApplyMode")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<Page> = mutableListOf()
        while (_stmt.step()) {
          val _item: Page
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpBodyContent: String
          _tmpBodyContent = _stmt.getText(_columnIndexOfBodyContent)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpWritingMode: String
          _tmpWritingMode = _stmt.getText(_columnIndexOfWritingMode)
          val _tmpEnhanceMode: String
          _tmpEnhanceMode = _stmt.getText(_columnIndexOfEnhanceMode)
          val _tmpAiApplyMode: String
          _tmpAiApplyMode = _stmt.getText(_columnIndexOfAiApplyMode)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = Page(_tmpId,_tmpSectionId,_tmpTitle,_tmpBody,_tmpBodyContent,_tmpTags,_tmpIsPinned,_tmpWritingMode,_tmpEnhanceMode,_tmpAiApplyMode,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM pages"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertAll(pages: List<Page>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPage.insert(_connection, pages)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
