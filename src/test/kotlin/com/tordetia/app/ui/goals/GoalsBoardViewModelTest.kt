/*
 * Drives the goals board view model against a real database built in a fresh temporary directory,
 * and reads every result back from its `columns` flow, which maps each status to a list of goals.
 * Each action returns a job that is joined before the next one starts. The `board` helper then
 * waits until the flow reaches the expected shape, because the flow catches up with the writes
 * some time after they finish. `tearDown` closes the database before it deletes the directory that
 * holds the database file.
 */
package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.GoalStatus
import com.tordetia.app.data.repo.GoalRepository
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class GoalsBoardViewModelTest {
    private val dir: File = Files.createTempDirectory("goals").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val vm = GoalsBoardViewModel(GoalRepository(db))

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    /**
     * Collects `columns` until `check` accepts the titles, giving up after 5 seconds, and returns
     * that same state reduced to titles.
     */
    private suspend fun board(check: (Map<String, List<String>>) -> Boolean) = withTimeout(5_000) {
        vm.columns.first { cols -> check(cols.mapValues { (_, v) -> v.map { it.title } }) }
    }.mapValues { (_, v) -> v.map { it.title } }

    @Test
    fun goalsAddMoveToggleRenameDeleteAndClearDone() = runBlocking {
        // The short sleep between adds keeps the goals' creation times apart, so the asserted
        // order does not rest on ties.
        listOf("Read", "Revise", "Essay", "Quiz").forEach { vm.add(it).join(); Thread.sleep(3) }
        val goals = board { it[GoalStatus.TODO]!!.size == 4 }
        // To do keeps the order goals were made in.
        assertEquals(listOf("Read", "Revise", "Essay", "Quiz"), goals[GoalStatus.TODO])

        // `board` has just returned, so `columns.value` holds all four goals and each title is
        // unique.
        val byTitle = vm.columns.value.values.flatten().associateBy { it.title }
        vm.move(byTitle.getValue("Revise"), GoalStatus.DOING).join()
        vm.toggle(byTitle.getValue("Read")).join()
        // Finishing Read before Quiz, with a gap between them, gives Done the order Quiz, Read
        // once it sorts newest first.
        Thread.sleep(3)
        vm.toggle(byTitle.getValue("Quiz")).join()
        vm.rename(byTitle.getValue("Essay"), "Essay plan").join()
        val moved = board { it[GoalStatus.DONE]!!.size == 2 && "Essay plan" in it[GoalStatus.TODO]!! }
        assertEquals(listOf("Essay plan"), moved[GoalStatus.TODO])
        assertEquals(listOf("Revise"), moved[GoalStatus.DOING])
        // Done shows the most recently finished first.
        assertEquals(listOf("Quiz", "Read"), moved[GoalStatus.DONE])

        // Unchecking a done goal puts it back in To do.
        vm.toggle(vm.columns.value.getValue(GoalStatus.DONE).first { it.title == "Read" }).join()
        // `single()` fails unless Doing holds exactly one goal, which here is Revise.
        vm.delete(vm.columns.value.getValue(GoalStatus.DOING).single()).join()
        // Read has just gone back to To do, so only Quiz is left in Done to clear.
        vm.clearDone().join()
        val end = board { it[GoalStatus.DONE]!!.isEmpty() && it[GoalStatus.DOING]!!.isEmpty() }
        // Of Read, Revise, Essay and Quiz, Revise was deleted and Quiz cleared, which leaves Read
        // ahead of Essay plan.
        assertEquals(listOf("Read", "Essay plan"), end[GoalStatus.TODO])
    }
}
