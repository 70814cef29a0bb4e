package com.tordetia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlin.text.StringBuilder
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST"])
public class MaterialDao_Impl(
  __db: RoomDatabase,
) : MaterialDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMaterialPart: EntityInsertAdapter<MaterialPart>

  private val __insertAdapterOfMaterialQuestion: EntityInsertAdapter<MaterialQuestion>

  init {
    this.__db = __db
    this.__insertAdapterOfMaterialPart = object : EntityInsertAdapter<MaterialPart>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `material_parts` (`id`,`documentId`,`orderIndex`,`level`,`title`,`pageStart`,`pageEnd`,`chars`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MaterialPart) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.documentId)
        statement.bindLong(3, entity.orderIndex.toLong())
        statement.bindLong(4, entity.level.toLong())
        statement.bindText(5, entity.title)
        statement.bindLong(6, entity.pageStart.toLong())
        statement.bindLong(7, entity.pageEnd.toLong())
        statement.bindLong(8, entity.chars.toLong())
      }
    }
    this.__insertAdapterOfMaterialQuestion = object : EntityInsertAdapter<MaterialQuestion>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `material_questions` (`id`,`documentId`,`partIndex`,`partTitle`,`question`,`answer`,`marks`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MaterialQuestion) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.documentId)
        statement.bindLong(3, entity.partIndex.toLong())
        statement.bindText(4, entity.partTitle)
        statement.bindText(5, entity.question)
        statement.bindText(6, entity.answer)
        statement.bindLong(7, entity.marks.toLong())
        statement.bindLong(8, entity.createdAt)
      }
    }
  }

  public override fun observeParts(documentId: String): Flow<List<MaterialPart>> {
    val _sql: String = "SELECT * FROM material_parts WHERE documentId = ? ORDER BY orderIndex"
    return createFlow(__db, false, arrayOf("material_parts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageStart: Int = getColumnIndexOrThrow(_stmt, "pageStart")
        val _columnIndexOfPageEnd: Int = getColumnIndexOrThrow(_stmt, "pageEnd")
        val _columnIndexOfChars: Int = getColumnIndexOrThrow(_stmt, "chars")
        val _result: MutableList<MaterialPart> = mutableListOf()
        while (_stmt.step()) {
          val _item: MaterialPart
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageStart: Int
          _tmpPageStart = _stmt.getLong(_columnIndexOfPageStart).toInt()
          val _tmpPageEnd: Int
          _tmpPageEnd = _stmt.getLong(_columnIndexOfPageEnd).toInt()
          val _tmpChars: Int
          _tmpChars = _stmt.getLong(_columnIndexOfChars).toInt()
          _item = MaterialPart(_tmpId,_tmpDocumentId,_tmpOrderIndex,_tmpLevel,_tmpTitle,_tmpPageStart,_tmpPageEnd,_tmpChars)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun parts(documentId: String): List<MaterialPart> {
    val _sql: String = "SELECT * FROM material_parts WHERE documentId = ? ORDER BY orderIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPageStart: Int = getColumnIndexOrThrow(_stmt, "pageStart")
        val _columnIndexOfPageEnd: Int = getColumnIndexOrThrow(_stmt, "pageEnd")
        val _columnIndexOfChars: Int = getColumnIndexOrThrow(_stmt, "chars")
        val _result: MutableList<MaterialPart> = mutableListOf()
        while (_stmt.step()) {
          val _item: MaterialPart
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPageStart: Int
          _tmpPageStart = _stmt.getLong(_columnIndexOfPageStart).toInt()
          val _tmpPageEnd: Int
          _tmpPageEnd = _stmt.getLong(_columnIndexOfPageEnd).toInt()
          val _tmpChars: Int
          _tmpChars = _stmt.getLong(_columnIndexOfChars).toInt()
          _item = MaterialPart(_tmpId,_tmpDocumentId,_tmpOrderIndex,_tmpLevel,_tmpTitle,_tmpPageStart,_tmpPageEnd,_tmpChars)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun partCount(documentId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM material_parts WHERE documentId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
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

  public override suspend fun chunks(documentId: String): List<MemoryChunk> {
    val _sql: String = "SELECT * FROM memory_chunks WHERE documentId = ? ORDER BY orderIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfKeyTerms: Int = getColumnIndexOrThrow(_stmt, "keyTerms")
        val _columnIndexOfFacts: Int = getColumnIndexOrThrow(_stmt, "facts")
        val _result: MutableList<MemoryChunk> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryChunk
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpPartIndex: Int
          _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpKeyTerms: String
          _tmpKeyTerms = _stmt.getText(_columnIndexOfKeyTerms)
          val _tmpFacts: String
          _tmpFacts = _stmt.getText(_columnIndexOfFacts)
          _item = MemoryChunk(_tmpId,_tmpDocumentId,_tmpTitle,_tmpText,_tmpOrderIndex,_tmpPartIndex,_tmpPage,_tmpSummary,_tmpKeyTerms,_tmpFacts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun chunksInParts(documentId: String, partIndexes: List<Int>): List<MemoryChunk> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM memory_chunks WHERE documentId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND partIndex IN (")
    val _inputSize: Int = partIndexes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY orderIndex")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        _argIndex = 2
        for (_item: Int in partIndexes) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfKeyTerms: Int = getColumnIndexOrThrow(_stmt, "keyTerms")
        val _columnIndexOfFacts: Int = getColumnIndexOrThrow(_stmt, "facts")
        val _result: MutableList<MemoryChunk> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryChunk
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpPartIndex: Int
          _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpKeyTerms: String
          _tmpKeyTerms = _stmt.getText(_columnIndexOfKeyTerms)
          val _tmpFacts: String
          _tmpFacts = _stmt.getText(_columnIndexOfFacts)
          _item = MemoryChunk(_tmpId,_tmpDocumentId,_tmpTitle,_tmpText,_tmpOrderIndex,_tmpPartIndex,_tmpPage,_tmpSummary,_tmpKeyTerms,_tmpFacts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertParts(parts: List<MaterialPart>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMaterialPart.insert(_connection, parts)
  }

  public override suspend fun deleteParts(documentId: String) {
    val _sql: String = "DELETE FROM material_parts WHERE documentId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rename(id: String, name: String, ts: Long) {
    val _sql: String = "UPDATE memory_documents SET displayName = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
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

  public override suspend fun setKind(id: String, kind: String, ts: Long) {
    val _sql: String = "UPDATE memory_documents SET kind = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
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

  public override suspend fun setPageCount(id: String, pages: Int) {
    val _sql: String = "UPDATE memory_documents SET pageCount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, pages.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun readyWithoutParts(): List<MemoryDocument> {
    val _sql: String = "SELECT * FROM memory_documents WHERE status = 'READY' AND NOT EXISTS (SELECT 1 FROM material_parts p WHERE p.documentId = memory_documents.id)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _result: MutableList<MemoryDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryDocument
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpChunkCount: Int
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          _item = MemoryDocument(_tmpId,_tmpDisplayName,_tmpSourceUri,_tmpMimeType,_tmpStatus,_tmpChunkCount,_tmpError,_tmpCreatedAt,_tmpUpdatedAt,_tmpKind,_tmpPageCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun requeue(id: String, ts: Long) {
    val _sql: String = "UPDATE memory_documents SET status = 'PENDING', updatedAt = ? WHERE id = ?"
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

  public override suspend fun setChunkPart(id: String, partIndex: Int) {
    val _sql: String = "UPDATE memory_chunks SET partIndex = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, partIndex.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun document(id: String): MemoryDocument? {
    val _sql: String = "SELECT * FROM memory_documents WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _result: MemoryDocument?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpChunkCount: Int
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          _result = MemoryDocument(_tmpId,_tmpDisplayName,_tmpSourceUri,_tmpMimeType,_tmpStatus,_tmpChunkCount,_tmpError,_tmpCreatedAt,_tmpUpdatedAt,_tmpKind,_tmpPageCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeDocument(id: String): Flow<MemoryDocument?> {
    val _sql: String = "SELECT * FROM memory_documents WHERE id = ?"
    return createFlow(__db, false, arrayOf("memory_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _result: MemoryDocument?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpChunkCount: Int
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount).toInt()
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          _result = MemoryDocument(_tmpId,_tmpDisplayName,_tmpSourceUri,_tmpMimeType,_tmpStatus,_tmpChunkCount,_tmpError,_tmpCreatedAt,_tmpUpdatedAt,_tmpKind,_tmpPageCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeQuestions(documentId: String): Flow<List<MaterialQuestion>> {
    val _sql: String = "SELECT * FROM material_questions WHERE documentId = ? ORDER BY partIndex, createdAt"
    return createFlow(__db, false, arrayOf("material_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
        val _columnIndexOfPartTitle: Int = getColumnIndexOrThrow(_stmt, "partTitle")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfMarks: Int = getColumnIndexOrThrow(_stmt, "marks")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MaterialQuestion> = mutableListOf()
        while (_stmt.step()) {
          val _item: MaterialQuestion
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpPartIndex: Int
          _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
          val _tmpPartTitle: String
          _tmpPartTitle = _stmt.getText(_columnIndexOfPartTitle)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpMarks: Int
          _tmpMarks = _stmt.getLong(_columnIndexOfMarks).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MaterialQuestion(_tmpId,_tmpDocumentId,_tmpPartIndex,_tmpPartTitle,_tmpQuestion,_tmpAnswer,_tmpMarks,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeQuestionCounts(): Flow<List<QuestionCount>> {
    val _sql: String = "SELECT documentId, COUNT(*) AS count FROM material_questions GROUP BY documentId"
    return createFlow(__db, false, arrayOf("material_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDocumentId: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<QuestionCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuestionCount
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = QuestionCount(_tmpDocumentId,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertQuestions(questions: List<MaterialQuestion>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMaterialQuestion.insert(_connection, questions)
  }

  public override suspend fun deleteQuestion(id: String) {
    val _sql: String = "DELETE FROM material_questions WHERE id = ?"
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

  public override suspend fun deleteQuestions(documentId: String) {
    val _sql: String = "DELETE FROM material_questions WHERE documentId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun replaceParts(documentId: String, parts: List<MaterialPart>): Unit = performInTransactionSuspending(__db, {
    super@MaterialDao_Impl.replaceParts(documentId, parts)
  })

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
