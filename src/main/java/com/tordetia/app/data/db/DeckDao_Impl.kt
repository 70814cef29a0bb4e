package com.tordetia.app.data.db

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
public class DeckDao_Impl(
  __db: RoomDatabase,
) : DeckDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDeck: EntityInsertAdapter<Deck>

  init {
    this.__db = __db
    this.__insertAdapterOfDeck = object : EntityInsertAdapter<Deck>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `decks` (`id`,`title`,`prompt`,`shapeName`,`colorIndex`,`createdAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Deck) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.prompt)
        statement.bindText(4, entity.shapeName)
        statement.bindLong(5, entity.colorIndex.toLong())
        statement.bindLong(6, entity.createdAt)
      }
    }
  }

  public override fun observeAll(): Flow<List<Deck>> {
    val _sql: String = "SELECT * FROM decks ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("decks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfShapeName: Int = getColumnIndexOrThrow(_stmt, "shapeName")
        val _columnIndexOfColorIndex: Int = getColumnIndexOrThrow(_stmt, "colorIndex")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Deck> = mutableListOf()
        while (_stmt.step()) {
          val _item: Deck
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpShapeName: String
          _tmpShapeName = _stmt.getText(_columnIndexOfShapeName)
          val _tmpColorIndex: Int
          _tmpColorIndex = _stmt.getLong(_columnIndexOfColorIndex).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Deck(_tmpId,_tmpTitle,_tmpPrompt,_tmpShapeName,_tmpColorIndex,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsert(deck: Deck): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfDeck.insert(_connection, deck)
  }

  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM decks WHERE id = ?"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
