/*
 * Hosts one GameView as the whole content and passes pause, resume and destroy on to it, releasing
 * the view before the activity's own teardown runs.
 */
package ru.callanix.snake

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    private lateinit var view: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = GameView(this)
        setContentView(view)
    }

    override fun onPause() {
        super.onPause()
        view.onActivityPause()
    }

    override fun onResume() {
        super.onResume()
        view.onActivityResume()
    }

    override fun onDestroy() {
        view.release()
        super.onDestroy()
    }
}
