/*
 * Room data access for the notebooks table: Flow queries re-emit whenever the table changes,
 * suspend calls do one-shot reads and writes, and trashing is soft, toggling deletedAt, while
 * deleteById and deleteAll remove rows outright.
 */
package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotebookDao {

    /**
     * Active notebooks only; createdAt breaks ties when positions match, for example when every
     * notebook is left at the default position 0.
     */
    @Query("SELECT * FROM notebooks WHERE deletedAt IS NULL ORDER BY position, createdAt")
    fun observeAll(): Flow<List<Notebook>>

    @Query("SELECT * FROM notebooks WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC")
    fun observeTrashed(): Flow<List<Notebook>>

    @Query("SELECT * FROM notebooks WHERE id = :id")
    fun observeById(id: String): Flow<Notebook?>

    @Query("SELECT * FROM notebooks WHERE id = :id")
    suspend fun getById(id: String): Notebook?

    @Query("SELECT COUNT(*) FROM notebooks")
    suspend fun count(): Int

    /**
     * REPLACE overwrites a row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(notebook: Notebook)

    @Query("UPDATE notebooks SET name = :name, updatedAt = :ts WHERE id = :id")
    suspend fun rename(id: String, name: String, ts: Long)

    @Query("UPDATE notebooks SET colorIndex = :colorIndex, updatedAt = :ts WHERE id = :id")
    suspend fun setColor(id: String, colorIndex: Int, ts: Long)

    /**
     * One timestamp fills both columns, so a trashed notebook's deletedAt equals its updatedAt
     * until restore restamps updatedAt.
     */
    @Query("UPDATE notebooks SET deletedAt = :ts, updatedAt = :ts WHERE id = :id")
    suspend fun softDelete(id: String, ts: Long)

    @Query("UPDATE notebooks SET deletedAt = NULL, updatedAt = :ts WHERE id = :id")
    suspend fun restore(id: String, ts: Long)

    @Query("DELETE FROM notebooks WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Unlike observeAll, this returns trashed rows too, as count also counts them.
     */
    @Query("SELECT * FROM notebooks")
    suspend fun getAll(): List<Notebook>

    @Query("DELETE FROM notebooks")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notebooks: List<Notebook>)
}
