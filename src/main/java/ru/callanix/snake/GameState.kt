/*
 * Game phases. Game's methods check them to gate turns, steps and pauses.
 */
package ru.callanix.snake

enum class GameState { MENU, READY, RUNNING, PAUSED, DEAD }
