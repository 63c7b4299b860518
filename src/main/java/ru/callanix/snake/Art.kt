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

    /**
     * Pixel font for the Renderer's text, 5 tall and 3 wide (M, N, W wider), only the characters
     * it writes: '0' marks a lit pixel, drawn in the text's colour. A character with no glyph (the
     * space) is blank.
     */
    val FONT: Map<Char, Array<String>> = mapOf(
        'A' to arrayOf(".0.", "0.0", "000", "0.0", "0.0"),
        'B' to arrayOf("00.", "0.0", "00.", "0.0", "00."),
        'C' to arrayOf(".00", "0..", "0..", "0..", ".00"),
        'D' to arrayOf("00.", "0.0", "0.0", "0.0", "00."),
        'E' to arrayOf("000", "0..", "00.", "0..", "000"),
        'F' to arrayOf("000", "0..", "00.", "0..", "0.."),
        'G' to arrayOf(".00", "0..", "0.0", "0.0", ".00"),
        'I' to arrayOf("000", ".0.", ".0.", ".0.", "000"),
        'K' to arrayOf("0.0", "0.0", "00.", "0.0", "0.0"),
        'L' to arrayOf("0..", "0..", "0..", "0..", "000"),
        'M' to arrayOf("0...0", "00.00", "0.0.0", "0...0", "0...0"),
        'N' to arrayOf("0..0", "00.0", "0.00", "0..0", "0..0"),
        'O' to arrayOf("000", "0.0", "0.0", "0.0", "000"),
        'P' to arrayOf("00.", "0.0", "00.", "0..", "0.."),
        'R' to arrayOf("00.", "0.0", "00.", "0.0", "0.0"),
        'S' to arrayOf(".00", "0..", ".0.", "..0", "00."),
        'T' to arrayOf("000", ".0.", ".0.", ".0.", ".0."),
        'U' to arrayOf("0.0", "0.0", "0.0", "0.0", "000"),
        'V' to arrayOf("0.0", "0.0", "0.0", "0.0", ".0."),
        'W' to arrayOf("0...0", "0...0", "0.0.0", "00.00", "0...0"),
        'Y' to arrayOf("0.0", "0.0", ".0.", ".0.", ".0."),
        '0' to arrayOf(".0.", "0.0", "0.0", "0.0", ".0."),
        '1' to arrayOf(".0.", "00.", ".0.", ".0.", "000"),
        '2' to arrayOf("00.", "..0", ".0.", "0..", "000"),
        '3' to arrayOf("00.", "..0", ".0.", "..0", "00."),
        '4' to arrayOf("0.0", "0.0", "000", "..0", "..0"),
        '5' to arrayOf("000", "0..", "00.", "..0", "00."),
        '6' to arrayOf(".00", "0..", "00.", "0.0", ".0."),
        '7' to arrayOf("000", "..0", ".0.", ".0.", ".0."),
        '8' to arrayOf(".0.", "0.0", ".0.", "0.0", ".0."),
        '9' to arrayOf(".0.", "0.0", ".00", "..0", "00."),
    )

    /** index: 0=UP 1=RIGHT 2=DOWN 3=LEFT */
    val HEADS: Array<Array<String>> = buildHeads(HEAD_UP)
    /**
     * Same index order as HEADS.
     */
    val HEADS_DEAD: Array<Array<String>> = buildHeads(HEAD_DEAD)
    /** The tail turned each way, in the same index order as HEADS. */
    val TAILS: Array<Array<String>> = buildHeads(TAIL)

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
