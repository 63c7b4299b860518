/*
 * Runs the app end to end under Robolectric with native graphics: launch builds MainActivity,
 * finds its GameView and reads the view's private game, screen and soundOn fields by reflection.
 * Touches go in as real MotionEvents, and time passes through SystemClock.sleep between draws.
 * Buttons are hit by asking a fresh Renderer for their boxes in buffer pixels and mapping those
 * through the whole-number scale and centring that the tests expect of the view. Checks read game
 * state, pixels against a fresh render, tones from the ToneGenerator shadow, vibration lengths and
 * the "snake" preferences, which outlive restartApp.
 */
package ru.callanix.snake

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.ToneGenerator
import android.os.SystemClock
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToneGenerator

/** Each job of the app, started from MainActivity as the app runs it: touches and time in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    /**
     * Set by launch; restartApp and the lifecycle tests move it through pause, stop and destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var view: GameView
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("snake", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) = GameView::class.java.getDeclaredField(name).run { isAccessible = true; get(view) as T }
    private val game get() = field<Game>("game")
    private val screen get() = field<Screen>("screen")
    private val head get() = game.snake.first()
    /**
     * The largest whole scale at which the buffer fits in the view, at least 1: a 1080 by 1920
     * view and a 100 by 150 buffer give min(10, 12) = 10.
     */
    private val scale get() = maxOf(1, minOf(view.width / screen.width, view.height / screen.height))
    /**
     * Offsets that centre the scaled buffer; with the numbers above, (1080 - 1000) / 2 = 40 px.
     */
    private val left get() = (view.width - screen.width * scale) / 2
    private val top get() = (view.height - screen.height * scale) / 2
    /**
     * Types of the tones the shadow has recorded, oldest first, so last() is the latest.
     */
    private val tones get() = ShadowToneGenerator.getPlayedTones().map { it.type() }
    /**
     * Length of the last vibration recorded by the default vibrator's shadow.
     */
    private val buzz get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds

    /**
     * setup takes the activity through create, start and resume. The content's first child is the
     * GameView that onCreate set. One frame is drawn so that screen holds a render before any
     * check.
     */
    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        view = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        frames()
    }

    /**
     * Destroy goes through onDestroy, which releases the view; the preferences survive, so the new
     * launch reads back the best and the sound setting.
     */
    private fun restartApp() {
        controller.pause().stop().destroy()
        launch()
    }

    /** Lets ms pass, in frames of at most 100 ms, and returns the last one drawn at the view's size. */
    private fun frames(ms: Long = 0): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var due = ms
        // The do-while draws at least once, even for ms 0; 250 ms becomes sleeps of 100, 100 and
        // 50 with a draw after each, and the bitmap keeps the last.
        do {
            SystemClock.sleep(minOf(due, 100))
            due -= 100
            view.draw(Canvas(bitmap))
        } while (due > 0)
        return bitmap
    }

    /**
     * Down time and event time are both 0; coordinates are view pixels.
     */
    private fun touchAt(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** A touch dx, dy off the view's centre. */
    private fun touch(action: Int, dx: Float = 0f, dy: Float = 0f) = touchAt(action, view.width / 2f + dx, view.height / 2f + dy)

    /** A tap off the buttons, or a lift dx off from where the finger went down. */
    private fun lift(dx: Float = 0f) { touch(ACTION_DOWN); touch(ACTION_UP, dx) }

    /**
     * Uses the view's own soundOn, so the labels match what the view drew.
     */
    private fun buttons() = Renderer(game).buttons(field("soundOn"))

    private fun press(id: ButtonId) {
        val b = buttons().single { it.id == id }
        // Maps the box centre from buffer to view pixels: a box at x 40, 44 wide, at scale 6 with
        // left 12, lands at 12 + 62 * 6 = 384.
        val x = left + (b.x + b.width / 2f) * scale
        val y = top + (b.y + b.height / 2f) * scale
        touchAt(ACTION_DOWN, x, y)
        touchAt(ACTION_UP, x, y)
    }

    /**
     * The expected buffer: blink 0 falls in the lit half of the READY prompt.
     */
    private fun rendered(best: Int) = Renderer(game).run { newScreen().also { render(it, 0, best, field("soundOn")) }.pixels }

    /**
     * Reads tickMs afresh for each step, as it falls when the snake grows; ends only once the
     * state leaves RUNNING.
     */
    private fun runUntilDead() { while (game.state == GameState.RUNNING) frames(game.tickMs) }

    /** Plays, from READY or RUNNING, a run whose food lies above the head's row: up, then across. */
    private fun eatOnce() {
        // Up to 100 tries: while the food is not above the head, a tap starts the run, and PAUSE
        // then RESTART put the game back in READY with the food placed anew; a try with the food
        // already above does nothing.
        repeat(100) { if (game.food.y >= head.y) { lift(); press(ButtonId.PAUSE); press(ButtonId.RESTART) } }
        // The snake starts heading up, so this tap sends it straight toward the food's row.
        lift()
        while (game.score == 0 && game.state == GameState.RUNNING) {
            // On the food's row a 20 px swipe turns toward the food; on later ticks in that row
            // the same way is refused, so the repeat is harmless.
            if (head.y == game.food.y) lift(if (game.food.x > head.x) 20f else -20f)
            frames(game.tickMs)
        }
    }

    @Test fun startShowsTheTitleMenuFullScreen() {
        // Seeds a best of 7 before launch so that the title must show it.
        prefs.edit().putInt("best", 7).commit()
        launch()
        val activity = controller.get()
        assertEquals("Snake", activity.applicationInfo.loadLabel(activity.packageManager).toString())
        assertNotEquals(0, activity.applicationInfo.icon)
        assertNull(activity.actionBar)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(GameState.MENU, game.state)
        assertEquals(listOf(ButtonId.PLAY, ButtonId.SOUND), buttons().map { it.id })
        assertArrayEquals(rendered(best = 7), screen.pixels)
    }

    @Test fun playResetsToReadyWithABlinkingPromptAndATapOrSwipeStarts() {
        launch()
        press(ButtonId.PLAY)
        assertEquals(GameState.READY, game.state)
        // The reset snake: four cells down column 6 from (6, 13), head first.
        assertEquals((13..16).map { Cell(6, it) }, game.snake.toList())
        assertEquals(Direction.UP, game.direction)
        assertFalse(game.food in game.snake)
        frames()
        // Copied, as later frames may draw into the same array.
        val lit = screen.pixels.copyOf()
        // Half a second later the prompt is hidden; after a full second the buffer is back to the
        // lit one, matching the prompt's first half of each second.
        frames(500)
        assertFalse(lit.contentEquals(screen.pixels))
        frames(500)
        assertArrayEquals(lit, screen.pixels)
        lift()
        assertEquals(GameState.RUNNING, game.state)
        press(ButtonId.PAUSE)
        press(ButtonId.RESTART)
        assertEquals(GameState.READY, game.state)
        // After a restart, a swipe left starts the run too.
        lift(-20f)
        assertEquals(GameState.RUNNING, game.state)
    }

    @Test fun dragsTurnOncePer10dpAndAFlickTurnsOnLift() {
        launch()
        press(ButtonId.PLAY)
        touch(ACTION_DOWN)
        // 9 px is short of a turn.
        touch(ACTION_MOVE, 9f)
        assertEquals(GameState.READY, game.state)
        // 12 px right of the down point turns right and starts the run; the next drag is measured
        // from here.
        touch(ACTION_MOVE, 12f, 3f) // right: starts the run
        // From (12, 3) to (14, -8) is 11 px up, a second waiting turn.
        touch(ACTION_MOVE, 14f, -8f) // up, from the new anchor
        // 12 px right of the new anchor, but two turns already wait.
        touch(ACTION_MOVE, 26f, -8f) // a third waiting turn is refused
        touch(ACTION_UP, 26f, -8f)
        // One waiting turn is taken per 150 ms tick: right first, then up.
        frames(150)
        assertEquals(Direction.RIGHT, game.direction)
        frames(150)
        assertEquals(Direction.UP, game.direction)
        // A 5 px lift counts as a tap, so there is no turn.
        lift(5f) // a tap
        frames(150)
        assertEquals(Direction.UP, game.direction)
        // A 6 px lift is a flick and queues right; the left flick after it reverses that waiting
        // turn and is refused.
        lift(6f)
        lift(-6f) // the reverse of the waiting turn
        frames(300)
        // Trace: right to (7, 13), up to (7, 12) and (7, 11), then two ticks right to (9, 11).
        assertEquals(Cell(9, 11), head)
    }

    @Test fun oneCellPerTickAndEatingScoresGrowsAndBuzzes() {
        launch()
        press(ButtonId.PLAY)
        lift()
        // At 149 ms the head has not moved; the step lands at 150 ms.
        frames(149)
        assertEquals(Cell(6, 13), head)
        frames(1)
        assertEquals(Cell(6, 12), head)
        eatOnce()
        assertEquals(1, game.score)
        assertEquals(5, game.snake.size)
        // At five cells, the tick is down from 150 ms.
        assertEquals(147, game.tickMs)
        assertFalse(game.food in game.snake)
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tones.last())
        assertEquals(12, buzz)
    }

    /**
     * Having turned sideways to eat, the snake keeps on until it hits a side wall.
     */
    @Test fun hittingTheWallEndsTheRunAndANewBestIsSavedAndShownAfterARestart() {
        launch()
        press(ButtonId.PLAY)
        eatOnce()
        runUntilDead()
        assertEquals(GameState.DEAD, game.state)
        assertEquals(listOf("RETRY", "MENU"), buttons().map { it.label })
        assertArrayEquals(rendered(best = 1), screen.pixels)
        assertEquals(ToneGenerator.TONE_PROP_NACK, tones.last())
        assertEquals(60, buzz)
        assertEquals(1, prefs.getInt("best", 0))
        press(ButtonId.RETRY)
        assertEquals(GameState.READY, game.state)
        restartApp()
        // After the restart, the title shows the saved best.
        assertArrayEquals(rendered(best = 1), screen.pixels)
    }

    @Test fun pauseFreezesAndLeavingPausesWithNoTimeCountedForTheTimeAway() {
        launch()
        press(ButtonId.PLAY)
        lift()
        press(ButtonId.PAUSE)
        assertEquals(listOf(ButtonId.RESUME, ButtonId.RESTART, ButtonId.MENU), buttons().map { it.id })
        // A paused game does not move in a full second.
        frames(1000)
        assertEquals(Cell(6, 13), head)
        press(ButtonId.RESUME)
        frames(100)
        // The activity pauses 100 ms into the resumed run, which pauses the game.
        controller.pause()
        assertEquals(GameState.PAUSED, game.state)
        SystemClock.sleep(60_000)
        controller.resume()
        assertEquals(GameState.PAUSED, game.state)
        press(ButtonId.RESUME)
        // The head has not moved right after RESUME, so the minute away added no steps; it moves
        // one cell after the next 150 ms.
        frames(0)
        assertEquals(Cell(6, 13), head)
        frames(150)
        assertEquals(Cell(6, 12), head)
    }

    @Test fun soundSwitchesWithItsLabelSurvivesARestartAndSilencesEveryTone() {
        launch()
        press(ButtonId.SOUND)
        // Switching sound off still plays one click.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), tones)
        assertEquals("SOUND OFF", buttons()[1].label)
        press(ButtonId.PLAY)
        lift()
        runUntilDead()
        restartApp()
        assertEquals("SOUND OFF", buttons()[1].label)
        // The run and the death after switching off added no tones.
        assertEquals(1, tones.size)
        press(ButtonId.SOUND)
        press(ButtonId.PLAY)
        // Turning sound on and pressing PLAY add one tone between them.
        assertEquals(2, tones.size)
        assertTrue(prefs.getBoolean("sound", false))
    }

    @Test fun menuGoesBackToTheTitleFromPauseAndGameOver() {
        launch()
        press(ButtonId.PLAY)
        lift()
        press(ButtonId.PAUSE)
        press(ButtonId.MENU)
        assertEquals(GameState.MENU, game.state)
        press(ButtonId.PLAY)
        lift()
        runUntilDead()
        press(ButtonId.MENU)
        assertEquals(GameState.MENU, game.state)
    }

    /**
     * Every buffer pixel is from the palette, and the columns just left and right of the image are
     * bezel.
     */
    @Test fun theFrameIsTheBufferScaledWholeAndCentredOnTheBezel() {
        launch()
        press(ButtonId.PLAY)
        lift()
        val shot = frames(150)
        val palette = with(Art.Palette) { setOf(BG, MID, DARK, LIGHT, BEZEL) }
        assertTrue(screen.pixels.all { it in palette })
        assertTrue(scale > 1)
        assertEquals(Art.Palette.BEZEL, shot.getPixel(left - 1, view.height / 2))
        assertEquals(Art.Palette.BEZEL, shot.getPixel(view.width - left, view.height / 2))
        // Each buffer pixel must fill a scale by scale block, checked at its top-left and
        // bottom-right corners.
        for (y in 0 until screen.height) for (x in 0 until screen.width) {
            val pixel = screen.pixels[y * screen.width + x]
            assertEquals(pixel, shot.getPixel(left + x * scale, top + y * scale))
            assertEquals(pixel, shot.getPixel(left + x * scale + scale - 1, top + y * scale + scale - 1))
        }
    }

    /**
     * The shadow counts release calls; destroying the activity must release the player exactly
     * once.
     */
    @Test @Config(shadows = [ReleaseCountingToneGenerator::class])
    fun destroyingTheActivityReleasesTheSoundPlayer() {
        launch()
        controller.pause().stop().destroy()
        assertEquals(1, ReleaseCountingToneGenerator.released)
    }
}

/**
 * Replaces ToneGenerator.release with a counter held in the companion object.
 */
@Implements(ToneGenerator::class)
class ReleaseCountingToneGenerator : ShadowToneGenerator() {
    @Implementation
    fun release() { released++ }

    companion object { var released = 0 }
}
