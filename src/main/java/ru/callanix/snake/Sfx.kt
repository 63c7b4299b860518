/*
 * Turns eat, death and click events into short ToneGenerator tones on the music stream at volume
 * 80; each play checks enabled first, and release frees the generator.
 */
package ru.callanix.snake

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Short tones for the game's events; silent while not [enabled].
 */
class Sfx {
    var enabled = true
    private val tones = ToneGenerator(AudioManager.STREAM_MUSIC, 80)

    fun playEat() = play(ToneGenerator.TONE_PROP_BEEP, 40)
    fun playDie() = play(ToneGenerator.TONE_PROP_NACK, 300)
    fun playClick() = play(ToneGenerator.TONE_PROP_ACK, 20)

    private fun play(tone: Int, ms: Int) {
        if (enabled) tones.startTone(tone, ms)
    }

    fun release() = tones.release()
}
