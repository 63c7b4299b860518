/*
 * The outcome one Game update reports; the tests see NONE while paused.
 */
package ru.callanix.snake

enum class StepResult { NONE, MOVED, ATE, DIED }
