/*
 * A board position by column x and row y, used for snake cells and food.
 */
package ru.callanix.snake

data class Cell(val x: Int, val y: Int)
