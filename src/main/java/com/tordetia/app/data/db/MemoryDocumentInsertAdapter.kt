/*
 * Writes one MemoryDocument into memory_documents with INSERT OR REPLACE, so a row with an
 * existing id is replaced wholesale by the values bind sets.
 */
package com.tordetia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MemoryDocumentInsertAdapter : EntityInsertAdapter<MemoryDocument>() {
  /**
   * This column list fixes placeholder indexes 1 to 11, which bind must follow in the same order,
   * so adding a column means changing both.
   */
  override fun createQuery(): String =
      "INSERT OR REPLACE INTO `memory_documents` (`id`,`displayName`,`sourceUri`,`mimeType`,`status`,`chunkCount`,`error`,`createdAt`,`updatedAt`,`kind`,`pageCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: MemoryDocument) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.displayName)
    statement.bindText(3, entity.sourceUri)
    statement.bindText(4, entity.mimeType)
    statement.bindText(5, entity.status)
    statement.bindLong(6, entity.chunkCount.toLong())
    statement.bindText(7, entity.error)
    // createdAt and updatedAt are already Long, so they are bound without conversion.
    statement.bindLong(8, entity.createdAt)
    statement.bindLong(9, entity.updatedAt)
    statement.bindText(10, entity.kind)
    statement.bindLong(11, entity.pageCount.toLong())
  }
}
