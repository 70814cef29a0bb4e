package com.tordetia.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST"])
public class PageLinkDao_Impl(
  __db: RoomDatabase,
) : PageLinkDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPageLink: EntityInsertAdapter<PageLink>
  init {
    this.__db = __db
    this.__insertAdapterOfPageLink = object : EntityInsertAdapter<PageLink>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `page_links` (`id`,`sourcePageId`,`targetPageId`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PageLink) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sourcePageId)
        statement.bindText(3, entity.targetPageId)
      }
    }
  }

  public override suspend fun insertAll(links: List<PageLink>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPageLink.insert(_connection, links)
  }

  public override suspend fun replaceForSource(sourcePageId: String, links: List<PageLink>): Unit = performInTransactionSuspending(__db, {
    super@PageLinkDao_Impl.replaceForSource(sourcePageId, links)
  })

  public override suspend fun getAllLinks(): List<PageLink> {
    val _sql: String = "SELECT * FROM page_links"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourcePageId: Int = getColumnIndexOrThrow(_stmt, "sourcePageId")
        val _columnIndexOfTargetPageId: Int = getColumnIndexOrThrow(_stmt, "targetPageId")
        val _result: MutableList<PageLink> = mutableListOf()
        while (_stmt.step()) {
          val _item: PageLink
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourcePageId: String
          _tmpSourcePageId = _stmt.getText(_columnIndexOfSourcePageId)
          val _tmpTargetPageId: String
          _tmpTargetPageId = _stmt.getText(_columnIndexOfTargetPageId)
          _item = PageLink(_tmpId,_tmpSourcePageId,_tmpTargetPageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllPagesWithNotebookColor(): List<PageWithNotebookColor> {
    val _sql: String = """
        |
        |        SELECT p.id AS pageId, p.title, n.colorIndex, n.name AS notebookName, n.id AS notebookId
        |        FROM pages p
        |        JOIN sections s ON p.sectionId = s.id
        |        JOIN notebooks n ON s.notebookId = n.id
        |        WHERE p.deletedAt IS NULL AND s.deletedAt IS NULL AND n.deletedAt IS NULL
        |        ORDER BY p.title
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPageId: Int = 0
        val _columnIndexOfTitle: Int = 1
        val _columnIndexOfColorIndex: Int = 2
        val _columnIndexOfNotebookName: Int = 3
        val _columnIndexOfNotebookId: Int = 4
        val _result: MutableList<PageWithNotebookColor> = mutableListOf()
        while (_stmt.step()) {
          val _item: PageWithNotebookColor
          val _tmpPageId: String
          _tmpPageId = _stmt.getText(_columnIndexOfPageId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpColorIndex: Int
          _tmpColorIndex = _stmt.getLong(_columnIndexOfColorIndex).toInt()
          val _tmpNotebookName: String
          _tmpNotebookName = _stmt.getText(_columnIndexOfNotebookName)
          val _tmpNotebookId: String
          _tmpNotebookId = _stmt.getText(_columnIndexOfNotebookId)
          _item = PageWithNotebookColor(_tmpPageId,_tmpTitle,_tmpColorIndex,_tmpNotebookName,_tmpNotebookId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForSource(sourcePageId: String) {
    val _sql: String = "DELETE FROM page_links WHERE sourcePageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourcePageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM page_links"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
