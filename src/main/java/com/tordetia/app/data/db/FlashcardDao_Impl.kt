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
public class FlashcardDao_Impl(
  __db: RoomDatabase,
) : FlashcardDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFlashcard: EntityInsertAdapter<Flashcard>

  init {
    this.__db = __db
    this.__insertAdapterOfFlashcard = object : EntityInsertAdapter<Flashcard>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `flashcards` (`id`,`question`,`answer`,`sourcePageId`,`nextReviewAt`,`intervalDays`,`ease`,`reps`,`createdAt`,`deckId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Flashcard) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.question)
        statement.bindText(3, entity.answer)
        val _tmpSourcePageId: String? = entity.sourcePageId
        if (_tmpSourcePageId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourcePageId)
        }
        statement.bindLong(5, entity.nextReviewAt)
        statement.bindLong(6, entity.intervalDays.toLong())
        statement.bindDouble(7, entity.ease.toDouble())
        statement.bindLong(8, entity.reps.toLong())
        statement.bindLong(9, entity.createdAt)
        val _tmpDeckId: String? = entity.deckId
        if (_tmpDeckId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDeckId)
        }
      }
    }
  }

  public override fun observeAll(): Flow<List<Flashcard>> {
    val _sql: String = "SELECT * FROM flashcards ORDER BY nextReviewAt"
    return createFlow(__db, false, arrayOf("flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfSourcePageId: Int = getColumnIndexOrThrow(_stmt, "sourcePageId")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "nextReviewAt")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfEase: Int = getColumnIndexOrThrow(_stmt, "ease")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeckId: Int = getColumnIndexOrThrow(_stmt, "deckId")
        val _result: MutableList<Flashcard> = mutableListOf()
        while (_stmt.step()) {
          val _item: Flashcard
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpSourcePageId: String?
          if (_stmt.isNull(_columnIndexOfSourcePageId)) {
            _tmpSourcePageId = null
          } else {
            _tmpSourcePageId = _stmt.getText(_columnIndexOfSourcePageId)
          }
          val _tmpNextReviewAt: Long
          _tmpNextReviewAt = _stmt.getLong(_columnIndexOfNextReviewAt)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpEase: Float
          _tmpEase = _stmt.getDouble(_columnIndexOfEase).toFloat()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeckId: String?
          if (_stmt.isNull(_columnIndexOfDeckId)) {
            _tmpDeckId = null
          } else {
            _tmpDeckId = _stmt.getText(_columnIndexOfDeckId)
          }
          _item = Flashcard(_tmpId,_tmpQuestion,_tmpAnswer,_tmpSourcePageId,_tmpNextReviewAt,_tmpIntervalDays,_tmpEase,_tmpReps,_tmpCreatedAt,_tmpDeckId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun due(now: Long, limit: Int): List<Flashcard> {
    val _sql: String = "SELECT * FROM flashcards WHERE nextReviewAt <= ? ORDER BY nextReviewAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfSourcePageId: Int = getColumnIndexOrThrow(_stmt, "sourcePageId")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "nextReviewAt")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfEase: Int = getColumnIndexOrThrow(_stmt, "ease")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeckId: Int = getColumnIndexOrThrow(_stmt, "deckId")
        val _result: MutableList<Flashcard> = mutableListOf()
        while (_stmt.step()) {
          val _item: Flashcard
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpSourcePageId: String?
          if (_stmt.isNull(_columnIndexOfSourcePageId)) {
            _tmpSourcePageId = null
          } else {
            _tmpSourcePageId = _stmt.getText(_columnIndexOfSourcePageId)
          }
          val _tmpNextReviewAt: Long
          _tmpNextReviewAt = _stmt.getLong(_columnIndexOfNextReviewAt)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpEase: Float
          _tmpEase = _stmt.getDouble(_columnIndexOfEase).toFloat()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeckId: String?
          if (_stmt.isNull(_columnIndexOfDeckId)) {
            _tmpDeckId = null
          } else {
            _tmpDeckId = _stmt.getText(_columnIndexOfDeckId)
          }
          _item = Flashcard(_tmpId,_tmpQuestion,_tmpAnswer,_tmpSourcePageId,_tmpNextReviewAt,_tmpIntervalDays,_tmpEase,_tmpReps,_tmpCreatedAt,_tmpDeckId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM flashcards"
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

  public override suspend fun insert(card: Flashcard): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfFlashcard.insert(_connection, card)
  }

  public override suspend fun insertAll(cards: List<Flashcard>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfFlashcard.insert(_connection, cards)
  }

  public override suspend fun deleteByDeck(deckId: String) {
    val _sql: String = "DELETE FROM flashcards WHERE deckId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deckId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): Flashcard? {
    val _sql: String = "SELECT * FROM flashcards WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfSourcePageId: Int = getColumnIndexOrThrow(_stmt, "sourcePageId")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "nextReviewAt")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfEase: Int = getColumnIndexOrThrow(_stmt, "ease")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeckId: Int = getColumnIndexOrThrow(_stmt, "deckId")
        val _result: Flashcard?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpAnswer: String
          _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          val _tmpSourcePageId: String?
          if (_stmt.isNull(_columnIndexOfSourcePageId)) {
            _tmpSourcePageId = null
          } else {
            _tmpSourcePageId = _stmt.getText(_columnIndexOfSourcePageId)
          }
          val _tmpNextReviewAt: Long
          _tmpNextReviewAt = _stmt.getLong(_columnIndexOfNextReviewAt)
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpEase: Float
          _tmpEase = _stmt.getDouble(_columnIndexOfEase).toFloat()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeckId: String?
          if (_stmt.isNull(_columnIndexOfDeckId)) {
            _tmpDeckId = null
          } else {
            _tmpDeckId = _stmt.getText(_columnIndexOfDeckId)
          }
          _result = Flashcard(_tmpId,_tmpQuestion,_tmpAnswer,_tmpSourcePageId,_tmpNextReviewAt,_tmpIntervalDays,_tmpEase,_tmpReps,_tmpCreatedAt,_tmpDeckId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM flashcards WHERE id = ?"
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
