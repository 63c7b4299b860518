package ru.callanix.snake

/**
 * The game's pixel buffer: ARGB colours, row by row.
 */
class Screen(val width: Int, val height: Int) {
    val pixels = IntArray(width * height)
}
