/*
 * Tappable rectangle. contains counts the left and top edges but not the right or bottom ones.
 */
package ru.callanix.snake

data class Button(val id: ButtonId, val x: Int, val y: Int, val width: Int, val height: Int, val label: String) {
    fun contains(px: Int, py: Int) = px >= x && py >= y && px < x + width && py < y + height
}
