/*
 * Hosts the game in an Android view. Each frame advances the simulation by elapsed time, renders
 * into the pixel buffer, copies it to a bitmap and draws it scaled into a centred rectangle. It
 * then requests the next frame. Touches become turns or taps, and taps map back to buffer pixels
 * through the same scale and offset. The best score and the sound setting persist in shared
 * preferences.
 */
package ru.callanix.snake

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Draws the game's pixel buffer scaled up with no filtering. Touch input: swipes set
 * the direction (drag relative to the last reference point), a short flick turns once,
 * taps hit on-screen buttons or start a waiting game.
 */
class GameView(context: Context) : View(context) {

    private val game = Game()
    private val renderer = Renderer(game)
    private val screen = renderer.newScreen()
    private val sfx = Sfx()

    private val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    private val paint = Paint().apply {
        isFilterBitmap = false
        isAntiAlias = false
        isDither = false
    }
    private val srcRect = Rect(0, 0, screen.width, screen.height)
    private val dstRect = Rect()
    private var scale = 1

    private val prefs = context.getSharedPreferences("snake", Context.MODE_PRIVATE)
    private var best = prefs.getInt("best", 0)
    private var soundOn = prefs.getBoolean("sound", true)

    private var lastFrameMs = SystemClock.uptimeMillis()
    private var accumulatorMs = 0L
    /**
     * Total frame time passed to render. It advances in every state, unlike the accumulator.
     */
    private var blinkMs = 0L

    // The drag anchor moves at every applied turn (relative swipes).
    private var anchorX = 0f
    private var anchorY = 0f
    private var downX = 0f
    private var downY = 0f
    private var swipedInGesture = false
    /**
     * Thresholds are in dp: 10 dp applies a turn mid-drag, and 6 dp of total movement makes a
     * release a flick rather than a tap.
     */
    private val swipeThreshold = resources.displayMetrics.density * 10f   // incremental turn
    private val flickThreshold = resources.displayMetrics.density * 6f    // gesture is a drag, not a tap

    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    init {
        isFocusable = true
        keepScreenOn = true
        sfx.enabled = soundOn
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Uses the largest whole-number scale that fits both axes, so pixels stay square. A
        // 100x200 buffer in a 1080x1920 view gives min(10, 9) = 9, and the leftover space is split
        // into equal margins.
        scale = maxOf(1, minOf(w / screen.width, h / screen.height))
        val dw = screen.width * scale
        val dh = screen.height * scale
        val left = (w - dw) / 2
        val top = (h - dh) / 2
        dstRect.set(left, top, left + dw, top + dh)
    }

    override fun onDraw(canvas: Canvas) {
        advance()
        renderer.render(screen, blinkMs, best, soundOn)
        bitmap.setPixels(screen.pixels, 0, screen.width, 0, 0, screen.width, screen.height)
        canvas.drawColor(Art.Palette.BEZEL)
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)
        postInvalidateOnAnimation()
    }

    private fun advance() {
        val now = SystemClock.uptimeMillis()
        // Clamp the frame delta to 0..100 ms.
        val delta = (now - lastFrameMs).coerceIn(0, 100)
        lastFrameMs = now
        blinkMs += delta
        // Outside RUNNING only the blink clock moves, so waiting or paused time never builds up
        // ticks.
        if (game.state != GameState.RUNNING) return
        accumulatorMs += delta
        // Fixed-step loop. tickMs is reread on each pass because eating changes it, and the delta
        // clamp limits how many steps one late frame can run.
        while (accumulatorMs >= game.tickMs) {
            accumulatorMs -= game.tickMs
            when (game.update()) {
                StepResult.ATE -> { sfx.playEat(); vibrate(12) }
                StepResult.DIED -> onDeath()
                else -> Unit
            }
        }
    }

    /**
     * Saves a new best right away. apply writes it in the background.
     */
    private fun onDeath() {
        if (game.score > best) {
            best = game.score
            prefs.edit().putInt("best", best).apply()
        }
        sfx.playDie()
        vibrate(60)
    }

    /**
     * Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val playing = game.state == GameState.RUNNING || game.state == GameState.READY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                anchorX = event.x; anchorY = event.y
                downX = event.x; downY = event.y
                swipedInGesture = false
            }
            MotionEvent.ACTION_MOVE -> if (playing) {
                // Each time the finger leaves the dead zone around the anchor, one turn
                // is applied and the anchor follows. Direction = dominant axis.
                val dx = event.x - anchorX
                val dy = event.y - anchorY
                if (abs(dx) >= swipeThreshold || abs(dy) >= swipeThreshold) {
                    game.turn(directionOf(dx, dy))
                    swipedInGesture = true
                    anchorX = event.x; anchorY = event.y
                }
            }
            // Outside play every release is a tap. In play, a gesture that already turned does
            // nothing on release. A gesture that moved 6 dp but never reached the 10 dp swipe step
            // turns once as a flick. Anything shorter is a tap.
            MotionEvent.ACTION_UP -> if (!playing) {
                onTap(event.x, event.y)
            } else {
                val totalX = event.x - downX
                val totalY = event.y - downY
                val dragged = abs(totalX) >= flickThreshold || abs(totalY) >= flickThreshold
                if (!swipedInGesture && dragged) game.turn(directionOf(totalX, totalY))
                else if (!swipedInGesture) onTap(event.x, event.y)
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    private fun onTap(px: Float, py: Float) {
        // Maps view coordinates to buffer pixels. With left 60 and scale 8, a touch at x 300
        // becomes pixel 30.
        val x = ((px - dstRect.left) / scale).toInt()
        val y = ((py - dstRect.top) / scale).toInt()
        val hit = renderer.buttons(soundOn).firstOrNull {
            // A few pixels of invisible padding make the tiny buttons forgiving.
            val pad = 3
            it.copy(x = it.x - pad, y = it.y - pad,
                width = it.width + pad * 2, height = it.height + pad * 2).contains(x, y)
        }
        if (hit != null) {
            sfx.playClick()
            onButton(hit.id)
        } else if (game.state == GameState.READY) {
            game.start()
        }
    }

    private fun onButton(id: ButtonId) {
        when (id) {
            ButtonId.PAUSE -> game.pause()
            ButtonId.RESUME -> game.resume()
            // These only reset to READY, and play starts on the first turn or tap. Clearing the
            // accumulator stops leftover time from firing a step at once.
            ButtonId.PLAY, ButtonId.RESTART, ButtonId.RETRY -> { game.reset(); accumulatorMs = 0 }
            ButtonId.MENU -> game.toMenu()
            ButtonId.SOUND -> {
                soundOn = !soundOn
                sfx.enabled = soundOn
                prefs.edit().putBoolean("sound", soundOn).apply()
            }
        }
    }

    /**
     * The dominant axis wins. On a tie such as dx 5 and dy -5, the vertical branch gives UP.
     */
    private fun directionOf(dx: Float, dy: Float): Direction =
        if (abs(dx) > abs(dy)) { if (dx > 0) Direction.RIGHT else Direction.LEFT }
        else { if (dy > 0) Direction.DOWN else Direction.UP }

    /**
     * Does nothing if there is no vibrator service or hardware. API 26 and later use a one-shot
     * effect at default strength.
     */
    private fun vibrate(ms: Long) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION") v.vibrate(ms)
        }
    }

    fun onActivityPause() { game.pause() }
    /**
     * Restarting the frame clock and clearing the accumulator keeps background time from counting
     * as a frame delta. A paused game stays paused until Resume is tapped.
     */
    fun onActivityResume() {
        lastFrameMs = SystemClock.uptimeMillis()
        accumulatorMs = 0L
    }

    fun release() { sfx.release() }

}
