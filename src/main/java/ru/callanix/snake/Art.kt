package ru.callanix.snake

/**
 * Pixel-art sprites and palette. Every sprite is a CELL x CELL grid of characters:
 * '0'..'3' pick a palette color (see [colorOf]), anything else is transparent.
 */
object Art {
    /**
     * Sprite rows and the strings in each row are this many characters.
     */
    const val CELL = 8
    object Palette {
        // 0 dark  1 mid  2 light  3 bg  bezel = solid dark border
        const val BG = 0xFF9BBC0F.toInt()
        const val MID = 0xFF306230.toInt()
        const val DARK = 0xFF0F380F.toInt()
        const val LIGHT = 0xFF8BAC0F.toInt()
        const val BEZEL = 0xFF0A240A.toInt() // dark green, also the screen surround
    }

    /** sprite char -> palette color, null = transparent */
    fun colorOf(ch: Char): Int? = when (ch) {
        '0' -> Palette.DARK; '1' -> Palette.MID; '2' -> Palette.LIGHT; '3' -> Palette.BG
        else -> null
    }

    // Body segment.
    val BODY = arrayOf(
        ".000000.",
        "02111110",
        "01111110",
        "01111110",
        "01111110",
        "01111110",
        "01111110",
        ".000000.",
    )

    // Head facing UP, eyes near the top.
    val HEAD_UP = arrayOf(
        ".000000.",
        "01111110",
        "01311310",
        "01311310",
        "01111110",
        "01111110",
        "01111110",
        ".000000.",
    )

    /**
     * Blank outer ring makes the tail one pixel narrower on every side than a body segment.
     */
    val TAIL = arrayOf(
        "........",
        ".000000.",
        ".021110.",
        ".011110.",
        ".011110.",
        ".011110.",
        ".000000.",
        "........",
    )

    // Food sprite.
    val FOOD = arrayOf(
        "....0...",
        "...00...",
        ".000000.",
        "00200000",
        "00000000",
        "00000000",
        ".000000.",
        "..0000..",
    )

    // Head facing UP with crossed-out eyes (death frame).
    val HEAD_DEAD = arrayOf(
        ".000000.",
        "01111110",
        "03133130",
        "01311310",
        "03133130",
        "01111110",
        "01111110",
        ".000000.",
    )

    /** index: 0=UP 1=RIGHT 2=DOWN 3=LEFT */
    val HEADS: Array<Array<String>> = buildHeads(HEAD_UP)
    /**
     * Same index order as HEADS.
     */
    val HEADS_DEAD: Array<Array<String>> = buildHeads(HEAD_DEAD)

    /**
     * Turns a sprite 90° clockwise: output row x is input column x read bottom to top, so the
     * top-left char ends up top-right. A w-wide, h-tall sprite becomes h wide and w tall.
     */
    fun rotateCW(sprite: Array<String>): Array<String> {
        val h = sprite.size
        val w = sprite[0].length
        return Array(w) { x -> String(CharArray(h) { y -> sprite[h - 1 - y][x] }) }
    }

    /**
     * Each entry is one more clockwise quarter turn, so the indices follow Direction's declaration
     * order UP, RIGHT, DOWN, LEFT.
     */
    private fun buildHeads(up: Array<String>): Array<Array<String>> {
        val r = rotateCW(up)
        val d = rotateCW(r)
        val l = rotateCW(d)
        return arrayOf(up, r, d, l)
    }
}
