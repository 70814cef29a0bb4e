/*
 * Turns a Page into one INSERT OR REPLACE row for the pages table. createQuery lists fourteen
 * columns with one placeholder each, and bind fills those placeholders by position from the
 * entity's fields, so both lists must stay in the same order.
 */
package com.tordetia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PageInsertAdapter : EntityInsertAdapter<Page>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `pages` (`id`,`sectionId`,`title`,`body`,`bodyContent`,`tags`,`isPinned`,`writingMode`,`enhanceMode`,`aiApplyMode`,`position`,`createdAt`,`updatedAt`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Page) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.sectionId)
    statement.bindText(3, entity.title)
    statement.bindText(4, entity.body)
    statement.bindText(5, entity.bodyContent)
    statement.bindText(6, entity.tags)
    // SQLite has no boolean column type, so isPinned is stored as 1 or 0.
    val _tmp: Int = if (entity.isPinned) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindText(8, entity.writingMode)
    statement.bindText(9, entity.enhanceMode)
    statement.bindText(10, entity.aiApplyMode)
    statement.bindLong(11, entity.position.toLong())
    statement.bindLong(12, entity.createdAt)
    statement.bindLong(13, entity.updatedAt)
    val _tmpDeletedAt: Long? = entity.deletedAt
    // A null deletedAt means the page is live; it is bound as SQL NULL so the deletedAt IS NULL
    // filters match it.
    if (_tmpDeletedAt == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpDeletedAt)
    }
  }
}
