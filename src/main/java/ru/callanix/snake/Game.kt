/*
 * Runs the snake simulation one step per update call: a queued turn is applied, the head advances,
 * and the step ends in death, growth or a plain shift. The snake deque holds the head first and
 * the tail last. State moves MENU, READY, RUNNING, PAUSED or DEAD, with reset returning to READY.
 * turn only acts in READY or RUNNING and update only in RUNNING. Callers pace the steps using
 * tickMs.
 */
package ru.callanix.snake

import kotlin.random.Random

/**
 * Snake on a bounded cols x rows board. +1 point per food eaten; hitting a wall or
 * the snake itself ends the run.
 */
class Game(
    val cols: Int = 12,
    val rows: Int = 26,
    private val random: Random = Random.Default,
) {
    var score = 0
        private set

    val snake = ArrayDeque<Cell>()
    var food: Cell = Cell(0, 0)
        private set
    var direction: Direction = Direction.UP
        private set
    var state: GameState = GameState.READY
        private set

    /**
     * Holds up to two pending turns, so two quick swipes within one tick both take effect.
     */
    private val turns = ArrayDeque<Direction>()

    private val startLength = 4
    private val baseTickMs = 150L
    private val minTickMs = 70L

    /**
     * reset builds the starting snake and food, then the game opens on the menu instead of READY.
     */
    init {
        reset()
        state = GameState.MENU
    }

    /**
     * The tick shortens 3 ms per segment grown. 4 segments give 150 ms and 10 give 132 ms. From 31
     * segments on it stays at the 70 ms floor.
     */
    val tickMs: Long get() = maxOf(minTickMs, baseTickMs - (snake.size - startLength) * 3L)

    fun reset() {
        snake.clear()
        turns.clear()
        val cx = cols / 2
        val cy = rows / 2
        // Start vertically at the board's centre, head on top.
        for (i in 0 until startLength) snake.addLast(Cell(cx, cy + i))
        direction = Direction.UP
        score = 0
        state = GameState.READY
        spawnFood()
    }

    fun start() { if (state == GameState.READY) state = GameState.RUNNING }
    fun newGame() { reset(); state = GameState.RUNNING }
    fun toMenu() { reset(); state = GameState.MENU }
    fun pause() { if (state == GameState.RUNNING) state = GameState.PAUSED }
    fun resume() { if (state == GameState.PAUSED) state = GameState.RUNNING }

    /**
     * Checks against the last queued turn, not the current heading. Heading UP, RIGHT then DOWN
     * are both accepted. Repeats, reversals and a third pending turn are rejected. A valid turn
     * also starts a READY game.
     */
    fun turn(dir: Direction): Boolean {
        if (state != GameState.READY && state != GameState.RUNNING) return false
        val reference = turns.lastOrNull() ?: direction
        if (dir == reference || dir.isOpposite(reference)) return false
        if (turns.size >= 2) return false
        turns.addLast(dir)
        if (state == GameState.READY) start()
        return true
    }

    fun update(): StepResult {
        if (state != GameState.RUNNING) return StepResult.NONE
        turns.removeFirstOrNull()?.let { direction = it }

        val nx = snake.first().x + direction.dx
        val ny = snake.first().y + direction.dy
        // Bounded play area: hitting the edge ends the run.
        if (nx < 0 || ny < 0 || nx >= cols || ny >= rows) {
            state = GameState.DEAD
            return StepResult.DIED
        }
        val next = Cell(nx, ny)

        val ate = next == food
        val tail = snake.last()
        // The tail cell counts as free because it leaves this step, unless the snake eats and
        // keeps its tail.
        val hitsSelf = snake.any { it == next && (it != tail || ate) }
        if (hitsSelf) {
            state = GameState.DEAD
            return StepResult.DIED
        }

        snake.addFirst(next)
        if (ate) {
            score++
            spawnFood()
        } else {
            snake.removeLast()
        }
        return if (ate) StepResult.ATE else StepResult.MOVED
    }

    /**
     * Picks a random index among the free cells and walks the board row by row to that free cell.
     * On an empty first row, target 2 lands at (2,0). On a full board the food stays where it was.
     */
    private fun spawnFood() {
        val free = cols * rows - snake.size
        if (free <= 0) return
        var target = random.nextInt(free)
        for (y in 0 until rows) {
            for (x in 0 until cols) {
                val c = Cell(x, y)
                if (!snake.contains(c)) {
                    if (target == 0) { food = c; return }
                    target--
                }
            }
        }
    }

    /**
     * Gives the direction from the tail toward the segment ahead of it. A single-cell snake falls
     * back to the heading.
     */
    fun tailDirection(): Direction {
        if (snake.size < 2) return direction
        val tail = snake.last()
        val behind = snake[snake.size - 2]
        return when {
            behind.x > tail.x -> Direction.RIGHT
            behind.x < tail.x -> Direction.LEFT
            behind.y > tail.y -> Direction.DOWN
            else -> Direction.UP
        }
    }
}
