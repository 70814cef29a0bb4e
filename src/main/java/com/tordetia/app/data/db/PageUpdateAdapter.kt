/*
 * Writes every column of a Page over the existing row with the same id. createQuery has fifteen
 * placeholders: the fourteen columns, in the same order as the insert, plus the id in the WHERE
 * clause. bind fills these placeholders by position.
 */
package com.tordetia.app.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class PageUpdateAdapter : EntityDeleteOrUpdateAdapter<Page>() {
  /**
   * OR ABORT makes a constraint violation fail this statement and undo its change. An id that is
   * not in the table matches no row.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `pages` SET `id` = ?,`sectionId` = ?,`title` = ?,`body` = ?,`bodyContent` = ?,`tags` = ?,`isPinned` = ?,`writingMode` = ?,`enhanceMode` = ?,`aiApplyMode` = ?,`position` = ?,`createdAt` = ?,`updatedAt` = ?,`deletedAt` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Page) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.sectionId)
    statement.bindText(3, entity.title)
    statement.bindText(4, entity.body)
    statement.bindText(5, entity.bodyContent)
    statement.bindText(6, entity.tags)
    val _tmp: Int = if (entity.isPinned) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindText(8, entity.writingMode)
    statement.bindText(9, entity.enhanceMode)
    statement.bindText(10, entity.aiApplyMode)
    statement.bindLong(11, entity.position.toLong())
    statement.bindLong(12, entity.createdAt)
    statement.bindLong(13, entity.updatedAt)
    val _tmpDeletedAt: Long? = entity.deletedAt
    if (_tmpDeletedAt == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpDeletedAt)
    }
    // Placeholder 15 is the WHERE id. Column 1 is set from the same field, so the key never
    // changes.
    statement.bindText(15, entity.id)
  }
}
