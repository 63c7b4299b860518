/*
 * Checks Game and Renderer as plain objects with no Android runtime. A stub Random steers where
 * the food lands, so turns, moves, growth, walls and tick speed can be traced cell by cell from
 * the reset snake, (6, 13) to (6, 16) heading up. The Renderer tests compare buffer pixels with
 * sprites and with each other.
 */
package ru.callanix.snake

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: Game's turns, moves and food, and what the Renderer draws. */
class RulesTest {
    /** A READY game whose food goes, each time, to the free cell of the next index given (then the first). */
    private fun game(vararg foodIndex: Int) = Game(random = object : Random() {
        // Indexes are taken in order, and 0 once they run out; the first index in each call goes
        // before the food the tests read, so game(0, 162) leaves the food at (7, 13).
        val next = foodIndex.toMutableList()
        // Any draw built on nextBits gets zero bits.
        override fun nextBits(bitCount: Int) = 0
        override fun nextInt(until: Int) = next.removeFirstOrNull() ?: 0
    }).apply { reset() }

    @Test fun turnsWaitTwoAtMostAndSameWayOrReverseAreRefused() {
        val g = game()
        // In READY the current heading and its reverse are both refused, and the game stays READY.
        assertFalse(g.turn(Direction.UP))
        assertFalse(g.turn(Direction.DOWN))
        assertEquals(GameState.READY, g.state)
        assertTrue(g.turn(Direction.LEFT))
        assertEquals(GameState.RUNNING, g.state)
        assertFalse(g.turn(Direction.RIGHT)) // the reverse of the waiting turn, not of the heading
        // A second waiting turn is taken; a third is refused.
        assertTrue(g.turn(Direction.DOWN))
        assertFalse(g.turn(Direction.LEFT))
        g.update()
        g.update()
        // Left to (5, 13), then down to (5, 14), with the tail following.
        assertEquals(listOf(Cell(5, 14), Cell(5, 13), Cell(6, 13), Cell(6, 14)), g.snake.toList())
        g.pause()
        assertFalse(g.turn(Direction.RIGHT))
        assertEquals(StepResult.NONE, g.update())
    }

    @Test fun theWallEndsTheRunWithTheSnakeInPlace() {
        val up = game(0, 11) // food out of the way, at (11, 0)
        up.start()
        // From (6, 13), 13 moves up reach row 0; the 14th would leave the board.
        repeat(13) { assertEquals(StepResult.MOVED, up.update()) }
        assertEquals(StepResult.DIED, up.update())
        assertEquals(GameState.DEAD, up.state)
        assertEquals(Cell(6, 0), up.snake.first())
    }

    @Test fun theTailsCellIsFreeButTheBodyIsNot() {
        val g = game()
        // A square loop: the last move up enters (6, 13), where the tail stood, and succeeds
        // because the tail moves off on the same step.
        for (d in listOf(Direction.RIGHT, Direction.DOWN, Direction.LEFT, Direction.UP)) {
            g.turn(d)
            assertEquals(StepResult.MOVED, g.update())
        }
        val grown = game(0, 162) // food at (7, 13), right of the head
        // Eating at (7, 13) makes five cells, so after the move down (6, 14) is body rather than
        // tail, and moving left into it kills.
        for (d in listOf(Direction.RIGHT, Direction.DOWN)) { grown.turn(d); grown.update() }
        grown.turn(Direction.LEFT)
        assertEquals(StepResult.DIED, grown.update())
    }

    @Test fun eatingScoresGrowsSpeedsUpAndPutsFoodOnTheKthFreeCell() {
        val g = game(0, 162, 0)
        assertEquals(Cell(7, 13), g.food) // the snake's (6, 13) is skipped
        assertEquals(150, g.tickMs)
        g.turn(Direction.RIGHT)
        assertEquals(StepResult.ATE, g.update())
        assertEquals(1, g.score)
        assertEquals(listOf(Cell(7, 13), Cell(6, 13), Cell(6, 14), Cell(6, 15), Cell(6, 16)), g.snake.toList())
        assertEquals(147, g.tickMs)
        assertEquals(Cell(0, 0), g.food)
        // Cells appended straight to the snake change tickMs with no update, so the tick follows
        // the snake's length: 30 cells give 72 ms, 31 give 70.
        while (g.snake.size < 30) g.snake.addLast(Cell(0, 0))
        assertEquals(72, g.tickMs)
        g.snake.addLast(Cell(0, 0))
        assertEquals(70, g.tickMs)
    }

    private fun render(g: Game, best: Int = 0) = Renderer(g).let { r -> r.newScreen().also { r.render(it, 0, best, true) } }

    @Test fun theHeadsCellShowsItsSpriteAliveAndDead() {
        val g = game()
        g.start()
        for (dead in listOf(false, true)) {
            // The snake runs up into the wall and its head stays on row 0 heading up, so the dead
            // sprite for UP is checked in the same way.
            if (dead) while (g.update() != StepResult.DIED) Unit
            val screen = render(g)
            // The border and the board top are worked back from the buffer's size, as the Renderer
            // keeps its own private.
            val border = (screen.width - g.cols * Art.CELL) / 2
            val top = screen.height - border - g.rows * Art.CELL
            val sprite = (if (dead) Art.HEADS_DEAD else Art.HEADS)[Direction.UP.ordinal]
            for (y in 0 until Art.CELL) for (x in 0 until Art.CELL) {
                val at = screen.pixels[(top + g.snake.first().y * Art.CELL + y) * screen.width + border + g.snake.first().x * Art.CELL + x]
                // Sprite chars with no colour leave the board's background showing.
                assertEquals(Art.colorOf(sprite[y][x]) ?: Art.Palette.BG, at)
            }
        }
    }

    @Test fun theScoreAndTheBestShowAboveTheBoard() {
        val g = game(0, 162)
        // The first 12 rows hold the strip with the score and the best.
        val strip = { best: Int -> render(g, best).let { it.pixels.copyOf(it.width * 12) } }
        val before = strip(0)
        g.turn(Direction.RIGHT)
        g.update()
        assertFalse(before.contentEquals(strip(0)))
        assertFalse(strip(0).contentEquals(strip(1)))
    }

    @Test fun buttonsStayApartWithTheirPadding() {
        val g = game()
        // Enters MENU, then PAUSED from a fresh run, then DEAD by resuming and running into the
        // wall.
        val menuPausedDead = listOf({ g.toMenu() }, { g.reset(); g.start(); g.pause() }, { g.resume(); while (g.update() != StepResult.DIED) Unit })
        for (enter in menuPausedDead) {
            enter()
            val boxes = Renderer(g).buttons(false)
            for (a in boxes) for (b in boxes) if (a !== b) {
                // On some side, each pair is at least 6 px apart, room for 3 px of padding around
                // each box.
                assertTrue(a.x + a.width + 6 <= b.x || b.x + b.width + 6 <= a.x || a.y + a.height + 6 <= b.y || b.y + b.height + 6 <= a.y)
            }
        }
    }
}
