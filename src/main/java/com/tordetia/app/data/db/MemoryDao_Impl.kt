package com.tordetia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST"])
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMemoryDocument: EntityInsertAdapter<MemoryDocument>

  private val __insertAdapterOfMemoryChunk: EntityInsertAdapter<MemoryChunk>

  init {
    this.__db = __db
    this.__insertAdapterOfMemoryDocument = MemoryDocumentInsertAdapter()
    this.__insertAdapterOfMemoryChunk = MemoryChunkInsertAdapter()
  }

  public override fun observeDocuments(): Flow<List<MemoryDocument>> {
    val _sql: String = "SELECT * FROM memory_documents ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("memory_documents")) { _connection ->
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

  public override suspend fun queued(): List<MemoryDocument> {
    val _sql: String = """
        |
        |        SELECT * FROM memory_documents
        |        WHERE status IN ('PENDING', 'PROCESSING')
        |        ORDER BY createdAt
        |    
        """.trimMargin()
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

  public override suspend fun extractedDocuments(): List<MemoryDocument> {
    val _sql: String = "SELECT * FROM memory_documents WHERE status = 'EXTRACTED' ORDER BY createdAt"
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

  public override suspend fun chunksFor(documentId: String): List<MemoryChunk> {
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

  public override suspend fun allChunks(): List<MemoryChunk> {
    val _sql: String = "SELECT * FROM memory_chunks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public override suspend fun chunksMatching(needle: String): List<MemoryChunk> {
    val _sql: String = "SELECT * FROM memory_chunks WHERE text LIKE '%' || ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, needle)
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

  public override suspend fun undigestedCount(documentId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM memory_chunks WHERE documentId = ? AND summary = ''"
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

  public override suspend fun claim(id: String, status: String, ts: Long): Int {
    val _sql: String = "UPDATE memory_documents SET status = ?, error = '', updatedAt = ? WHERE id = ? AND status = 'PENDING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ts)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetStaleProcessing() {
    val _sql: String = "UPDATE memory_documents SET status = 'PENDING', error = '', updatedAt = updatedAt WHERE status = 'PROCESSING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markExtracted(id: String, ts: Long) {
    val _sql: String = "UPDATE memory_documents SET status = 'EXTRACTED', error = '', updatedAt = ? WHERE id = ?"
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

  public override suspend fun markReady(id: String, count: Int, ts: Long) {
    val _sql: String = "UPDATE memory_documents SET status = 'READY', chunkCount = ?, error = '', updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count.toLong())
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

  public override suspend fun markFailed(id: String, error: String, ts: Long) {
    val _sql: String = "UPDATE memory_documents SET status = 'FAILED', error = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, error)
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

  public override suspend fun storeDigest(id: String, summary: String, keyTerms: String, facts: String) {
    val _sql: String = "UPDATE memory_chunks SET summary = ?, keyTerms = ?, facts = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, summary)
        _argIndex = 2
        _stmt.bindText(_argIndex, keyTerms)
        _argIndex = 3
        _stmt.bindText(_argIndex, facts)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertDocument(document: MemoryDocument): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMemoryDocument.insert(_connection, document)
  }

  public override suspend fun insertChunks(chunks: List<MemoryChunk>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMemoryChunk.insert(_connection, chunks)
  }

  public override suspend fun deleteChunks(documentId: String) {
    val _sql: String = "DELETE FROM memory_chunks WHERE documentId = ?"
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

  public override suspend fun storeExtracted(documentId: String, chunks: List<MemoryChunk>): Unit = performInTransactionSuspending(__db, {
    super@MemoryDao_Impl.storeExtracted(documentId, chunks)
  })

  public override suspend fun finishDigest(documentId: String): Unit = performInTransactionSuspending(__db, {
    super@MemoryDao_Impl.finishDigest(documentId)
  })

  public override suspend fun deleteDocument(id: String) {
    val _sql: String = "DELETE FROM memory_documents WHERE id = ?"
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

  public override suspend fun readyDocumentCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM memory_documents WHERE status = 'READY'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
