/*
 * Clockwise headings with grid steps. isOpposite treats ordinals two apart, such as UP and DOWN,
 * as opposite.
 */
package ru.callanix.snake

enum class Direction {
    UP, RIGHT, DOWN, LEFT;

    val dx: Int get() = when (this) { RIGHT -> 1; LEFT -> -1; else -> 0 }
    val dy: Int get() = when (this) { DOWN -> 1; UP -> -1; else -> 0 }
    fun isOpposite(other: Direction) = (ordinal + 2) % 4 == other.ordinal
}
