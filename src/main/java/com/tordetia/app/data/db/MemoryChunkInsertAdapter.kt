/*
 * Writes one MemoryChunk into memory_chunks with INSERT OR REPLACE, so a conflicting row is
 * replaced; createQuery supplies the SQL and bind fills its ten placeholders from the entity.
 */
package com.tordetia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MemoryChunkInsertAdapter : EntityInsertAdapter<MemoryChunk>() {
  override fun createQuery(): String =
      "INSERT OR REPLACE INTO `memory_chunks` (`id`,`documentId`,`title`,`text`,`orderIndex`,`partIndex`,`page`,`summary`,`keyTerms`,`facts`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: MemoryChunk) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.documentId)
    statement.bindText(3, entity.title)
    statement.bindText(4, entity.text)
    // The Int fields orderIndex, partIndex and page are widened with toLong for bindLong, so their
    // values stay unchanged.
    statement.bindLong(5, entity.orderIndex.toLong())
    statement.bindLong(6, entity.partIndex.toLong())
    statement.bindLong(7, entity.page.toLong())
    statement.bindText(8, entity.summary)
    statement.bindText(9, entity.keyTerms)
    statement.bindText(10, entity.facts)
  }
}
