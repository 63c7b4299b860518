/*
 * Identifies the tapped on-screen button, dispatched by GameView's onButton.
 */
package ru.callanix.snake

enum class ButtonId { PLAY, SOUND, PAUSE, RESUME, RESTART, MENU, RETRY }
