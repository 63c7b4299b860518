package ru.callanix.snake

/**
 * Draws the game into a [Screen]: the score, the best and PAUSE in a strip above the bordered
 * board, then what the state adds (title, prompt or panel) with its buttons.
 */
class Renderer(private val game: Game) {
    private val border = 2
    private val boardTop = 12 + border // below a 12 px strip for the score, the best and PAUSE
    private val boardWidth = game.cols * Art.CELL
    private val boardHeight = game.rows * Art.CELL
    private val width = boardWidth + border * 2
    private val buttonWidth = 44
    private val buttonHeight = 11
    // 8 px between boxes, more than the 3 px of padding that GameView adds around each.
    private val buttonPitch = buttonHeight + 8

    fun newScreen() = Screen(width, boardTop + boardHeight + border)

    fun render(screen: Screen, blinkMs: Long, best: Int, soundOn: Boolean) {
        fill(screen, 0, 0, screen.width, screen.height, Art.Palette.DARK)
        fill(screen, border, boardTop, boardWidth, boardHeight, Art.Palette.BG)
        sprite(screen, game.food, Art.FOOD)
        val heads = if (game.state == GameState.DEAD) Art.HEADS_DEAD else Art.HEADS
        game.snake.forEachIndexed { i, cell ->
            sprite(screen, cell, when (i) {
                0 -> heads[game.direction.ordinal]
                game.snake.lastIndex -> Art.TAILS[game.tailDirection().ordinal]
                else -> Art.BODY
            })
        }
        text(screen, "SCORE ${game.score}", border, 4, Art.Palette.BG)
        text(screen, "BEST $best", 40, 4, Art.Palette.BG)
        val buttons = buttons(soundOn)
        when (game.state) {
            GameState.MENU -> panel(screen, "SNAKE", buttons.size)
            // Shown for the first half of each second.
            GameState.READY -> if (blinkMs % 1000 < 500) {
                centred(screen, "SWIPE OR TAP", boardTop + boardHeight * 3 / 4, Art.Palette.DARK)
            }
            GameState.PAUSED -> panel(screen, "PAUSED", buttons.size)
            GameState.DEAD -> panel(screen, "GAME OVER", buttons.size)
            GameState.RUNNING -> Unit
        }
        for (b in buttons) {
            box(screen, b.x, b.y, b.width, b.height, Art.Palette.MID)
            text(screen, b.label, b.x + (b.width - textWidth(b.label)) / 2, b.y + 3, Art.Palette.BG)
        }
    }

    /**
     * The buttons of the current state in buffer pixels: PAUSE in the strip, the others stacked
     * in the panel. READY has none, as a tap anywhere starts the run.
     */
    fun buttons(soundOn: Boolean): List<Button> {
        val ids = when (game.state) {
            GameState.MENU -> listOf(ButtonId.PLAY, ButtonId.SOUND)
            GameState.RUNNING -> return listOf(Button(ButtonId.PAUSE, width - 25, 1, 23, buttonHeight, "PAUSE"))
            GameState.PAUSED -> listOf(ButtonId.RESUME, ButtonId.RESTART, ButtonId.MENU)
            GameState.DEAD -> listOf(ButtonId.RETRY, ButtonId.MENU)
            GameState.READY -> emptyList()
        }
        val top = panelTop(ids.size) + 15
        return ids.mapIndexed { i, id ->
            val label = if (id == ButtonId.SOUND) (if (soundOn) "SOUND ON" else "SOUND OFF") else id.name
            Button(id, (width - buttonWidth) / 2, top + i * buttonPitch, buttonWidth, buttonHeight, label)
        }
    }

    // The title 5 px below the panel's top, the buttons from 15 px, 4 px to spare at the bottom.
    private fun panelHeight(count: Int) = 11 + count * buttonPitch
    private fun panelTop(count: Int) = boardTop + (boardHeight - panelHeight(count)) / 2

    // A box behind the title and the buttons, so that they read over the snake and the food.
    private fun panel(screen: Screen, title: String, count: Int) {
        val top = panelTop(count)
        box(screen, (width - buttonWidth) / 2 - 6, top, buttonWidth + 12, panelHeight(count), Art.Palette.LIGHT)
        centred(screen, title, top + 5, Art.Palette.DARK)
    }

    private fun sprite(screen: Screen, cell: Cell, sprite: Array<String>) =
        blit(screen, sprite, border + cell.x * Art.CELL, boardTop + cell.y * Art.CELL, Art::colorOf)

    // A glyph's width and 1 px between glyphs; a char with no glyph is a 3 px space.
    private fun advance(ch: Char) = (Art.FONT[ch]?.get(0)?.length ?: 3) + 1
    private fun textWidth(s: String) = s.sumOf { advance(it) } - 1

    private fun text(screen: Screen, s: String, x: Int, y: Int, color: Int) {
        var left = x
        for (ch in s) {
            Art.FONT[ch]?.let { blit(screen, it, left, y) { c -> if (c == '.') null else color } }
            left += advance(ch)
        }
    }

    private fun centred(screen: Screen, s: String, y: Int, color: Int) =
        text(screen, s, (width - textWidth(s)) / 2, y, color)

    // Paints each char of the rows that colorOf maps to a colour; null leaves what is under it.
    private fun blit(screen: Screen, rows: Array<String>, left: Int, top: Int, colorOf: (Char) -> Int?) {
        for (y in rows.indices) for (x in rows[y].indices) {
            colorOf(rows[y][x])?.let { screen.pixels[(top + y) * screen.width + left + x] = it }
        }
    }

    // A dark 1 px outline around a fill of the given colour.
    private fun box(screen: Screen, x: Int, y: Int, w: Int, h: Int, color: Int) {
        fill(screen, x, y, w, h, Art.Palette.DARK)
        fill(screen, x + 1, y + 1, w - 2, h - 2, color)
    }

    private fun fill(screen: Screen, x: Int, y: Int, w: Int, h: Int, color: Int) {
        for (row in y until y + h) screen.pixels.fill(color, row * screen.width + x, row * screen.width + x + w)
    }
}
