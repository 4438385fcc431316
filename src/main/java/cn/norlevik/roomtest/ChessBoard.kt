/*
 * A custom Android View draws the game board: coloured cells with their numbers and task text,
 * pawn images, highlights for the current cell and the movement trail, either rotated arrows or
 * one art image, a legend, and an outer border. Board data comes in through the constructor.
 * showMovement swaps in a preview position for the current player and a new trail, refreshes the
 * accessibility description, and invalidates the view so onDraw repaints. onDraw derives cell
 * sizes and a scale unit from the view size, then hands work to drawCell and drawLegend. These
 * share small helpers, most of which set style, colour or size on one shared Paint before drawing.
 */
package cn.norlevik.roomtest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

val ACTION = Color.rgb(0xCC, 0x38, 0x1F)
val INK = Color.rgb(0x39, 0x1B, 0x1B)
val MUTED = Color.rgb(0x74, 0x54, 0x51)
val PAPER = Color.rgb(0xF8, 0xF7, 0xF5)
val SURFACE = Color.rgb(0xFF, 0xFD, 0xFB)
val ROSE = Color.rgb(0xF8, 0xE7, 0xE3)
val LINE = Color.rgb(0xE1, 0xC5, 0xBF)
/**
 * The ARGB literals exceed Int range, so they are Longs; toInt keeps the low 32 bits, which gives
 * the signed colour ints that Android expects.
 */
val SEAT_COLORS = listOf(0xFF1873CFL, 0xFFD4422FL, 0xFF265D31L, 0xFF986A14L).map { it.toInt() }
private val GRID = Color.rgb(0x30, 0x25, 0x20)

internal class ChessBoard(
    context: Context,
    private val room: RoomState,
    private val tasks: Map<Int, Task>,
    private val languages: AppLanguages,
    private val cells: List<Cell>,
    private val arrows: List<Arrow>,
    private val bitmap: (String) -> Bitmap
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // Construction throws IllegalStateException when the room has no game, so the board can only
    // be built once a game exists.
    private val game = checkNotNull(room.game)
    private var shownPositions = game.positions
    // The stored trail is only shown when the game is in the "task" phase at construction time;
    // showMovement can replace it later.
    private var shownTrail = if (game.phase == "task") game.trail else emptyList()

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        updateDescription()
    }

    private fun updateDescription() {
        contentDescription = languages.text(
            R.string.ui_board_positions,
            shownPositions.joinToString(", ")
        )
    }

    fun showMovement(position: Int, trail: List<Int>) {
        // Only the current player's entry is replaced, and it starts from game.positions rather
        // than shownPositions, so previews never pile up. For example, positions [3, 7] with
        // current 1 and position 9 become [3, 9].
        shownPositions = game.positions.mapIndexed { index, current ->
            if (index == game.current) position else current
        }
        shownTrail = trail
        updateDescription()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height is width divided by the ratio. For example, a 401 px wide two-player board uses
        // 1.25 and measures 320.8, which rounds to 321. Four-player boards get a wider ratio on
        // screens shorter than 820 dp.
        val ratio = if (room.four) {
            if (resources.configuration.screenHeightDp < 820) 1.28f else 1.2f
        } else {
            50f / 40f
        }
        setMeasuredDimension(width, (width / ratio).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        // The grid is 15×10 for four players and 11×9 otherwise. The 2 px taken from each size
        // leaves a 1 px margin for the outer border.
        val columns = if (room.four) 15 else 11
        val rows = if (room.four) 10 else 9
        val cellWidth = (width - 2f) / columns
        val cellHeight = (height - 2f) / rows
        // unit scales every stroke, gap and font size, so that one unit is one pixel at a width of
        // 401.
        val unit = width / 401f
        canvas.drawColor(Color.WHITE)
        // cell.x and cell.y are in grid units and cell.columns sets how many columns a cell spans.
        // Each cell is always exactly one row tall.
        cells.forEach { cell ->
            val rect = RectF(
                1f + cell.x * cellWidth,
                1f + cell.y * cellHeight,
                1f + (cell.x + cell.columns) * cellWidth,
                1f + (cell.y + 1) * cellHeight
            )
            drawCell(canvas, rect, cell, unit)
        }
        if (room.four) {
            arrows.forEach { item ->
                val centerX = width * item.x / 100f
                val centerY = height * item.y / 100f
                val size = height * 0.043f
                canvas.save()
                canvas.rotate(item.angle, centerX, centerY)
                drawAsset(
                    canvas,
                    bitmap("${item.asset}-arrow"),
                    RectF(centerX - size / 2f, centerY - size / 2f, centerX + size / 2f, centerY + size / 2f)
                )
                canvas.restore()
            }
        } else {
            // On two-player boards the mode art fills roughly columns 1 to 4 and rows 5 to 8,
            // slightly inset.
            drawAsset(
                canvas,
                bitmap("${room.mode}-art"),
                RectF(
                    cellWidth + 3f * unit,
                    cellHeight * 5f + 1f,
                    cellWidth * 4f - 2f * unit,
                    cellHeight * 8f - 1f
                )
            )
        }
        drawLegend(canvas, cellWidth, cellHeight, unit)
        // Insetting by 0.65 keeps the border stroke inside the view, and the width never drops
        // below 1 px.
        outline(canvas, RectF(0.65f, 0.65f, width - 0.65f, height - 0.65f), GRID, max(1f, unit))
    }

    private fun drawCell(canvas: Canvas, rect: RectF, cell: Cell, unit: Float) {
        fill(canvas, rect, cell.color)
        outline(canvas, rect, GRID, 0.62f * unit)
        // pawns holds the indices of the players standing on this cell.
        val pawns = shownPositions.indices.filter { shownPositions[it] == cell.n }
        val current = shownPositions[game.current] == cell.n
        val size = 8.9f * unit
        // In compact mode the pawns go into a strip along the bottom instead of a corner badge.
        // This happens with more than one pawn, and always on cell 1.
        val compact = pawns.size > 1 || cell.n == 1
        val title = when (cell.n) {
            1 -> if (room.four) "1" else languages.text(R.string.ui_board_start, cell.n)
            // A cell whose number equals the cell count is labelled as the finish.
            cells.size -> languages.text(R.string.ui_board_finish, cell.n)
            else -> cell.n.toString()
        }
        canvas.save()
        // Clipping keeps text and pawns from spilling into neighbouring cells. The highlight
        // outline is drawn after restore but inset, so it still stays inside.
        canvas.clipRect(rect)
        if (pawns.isNotEmpty() && !compact) {
            val badge = RectF(rect.right - 12f * unit, rect.top + unit, rect.right - unit, rect.top + 14f * unit)
            drawAsset(canvas, bitmap("pawn-${pawns.first() + 1}"), badge)
        }
        val centerX = if (pawns.isNotEmpty() && !compact) rect.left + 2f * unit else rect.centerX()
        label(
            canvas,
            title,
            centerX,
            rect.top + size + unit,
            size,
            GRID,
            bold = true,
            align = if (pawns.isNotEmpty() && !compact) Paint.Align.LEFT else Paint.Align.CENTER
        )
        val textTop = rect.top + (if (pawns.isNotEmpty() && !compact) 14f else 11f) * unit
        // When the compact pawn strip is present, 11 units are reserved at the bottom so task text
        // does not overlap it.
        val textBottom = rect.bottom - (if (pawns.isNotEmpty() && compact) 11f else 1f) * unit
        // Cells numbered above cellLimit show the members-only text instead of their task. A
        // missing task gives empty text, which multiline then skips.
        val taskText = if (cell.n > room.cellLimit) {
            languages.text(R.string.ui_members_only)
        } else {
            tasks[cell.n]?.text(languages.active).orEmpty()
        }
        val base = when {
            room.four && languages.active.cjk -> 5.7f
            room.four -> 5.1f
            languages.active.cjk -> 6.4f
            else -> 5.8f
        }
        multiline(
            canvas,
            taskText,
            RectF(rect.left + unit, textTop, rect.right - unit, textBottom),
            base * unit
        )
        if (pawns.isNotEmpty() && compact) {
            val track = RectF(rect.left + unit, rect.bottom - 10f * unit, rect.right - unit, rect.bottom - unit)
            fill(canvas, track, SURFACE)
            // The strip is split evenly between pawns. For example, three pawns in a 30 px strip
            // get 10 px each, and drawAsset keeps each image's aspect ratio within its slot.
            val pawnSize = track.width() / pawns.size
            pawns.forEachIndexed { index, playerIndex ->
                val left = track.left + index * pawnSize
                drawAsset(
                    canvas,
                    bitmap("pawn-${playerIndex + 1}"),
                    RectF(left, track.top, left + pawnSize, track.bottom)
                )
            }
        }
        canvas.restore()
        // The current cell gets a 2-unit stroke and trail cells get 1.25 units. Insetting by half
        // the stroke keeps the line inside the cell rectangle.
        if (current || shownTrail.contains(cell.n)) {
            val stroke = if (current) 2f * unit else 1.25f * unit
            outline(canvas, RectF(rect).apply { inset(stroke / 2f, stroke / 2f) }, ACTION, stroke)
        }
    }

    private fun drawLegend(canvas: Canvas, cellWidth: Float, cellHeight: Float, unit: Float) {
        val title = languages.text(
            when (room.mode) {
                "four" -> R.string.ui_board_four
                "advanced" -> R.string.ui_board_advanced
                else -> R.string.ui_board_beginner
            }
        )
        val routeText = languages.text(
            if (room.four) R.string.ui_board_four_route else R.string.ui_board_paired_route
        )
        val jumpText = languages.text(
            if (room.four) R.string.ui_board_jump_rule else R.string.ui_board_confirm_rule
        )
        // On two-player boards the legend centres on column 7.5, the midpoint of the card that
        // runs from column 5.08 to 9.92.
        val centerX = if (room.four) width * 0.5f else cellWidth * 7.5f
        val startY = cellHeight * if (room.four) 4.12f else 3.47f
        if (!room.four) {
            val card = RectF(
                cellWidth * 5.08f,
                startY + unit * 21f,
                cellWidth * 9.92f,
                startY + unit * 55f
            )
            fill(canvas, card, Color.rgb(255, 251, 214))
            outline(canvas, card, GRID, 0.7f * unit)
        }
        // fit caps the width of each legend line so fitLabel can shrink text that would overflow.
        val fit = if (room.four) cellWidth * 6.6f else cellWidth * 4.7f
        fitLabel(
            canvas,
            title,
            centerX,
            startY + unit * 15f,
            (if (languages.active.cjk) 16f else 12.5f) * unit,
            fit,
            if (room.four) GRID else Color.rgb(155, 37, 35),
            bold = true
        )
        fitLabel(canvas, routeText, centerX, startY + unit * 35f, 10.5f * unit, fit, INK)
        fitLabel(canvas, jumpText, centerX, startY + unit * 49f, 10.5f * unit, fit, INK)
    }

    // Shrinks the text size so the label never exceeds maximumWidth.
    private fun fitLabel(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        maximumWidth: Float,
        color: Int,
        bold: Boolean = false
    ) {
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        paint.textSize = size
        // The size is scaled by the ratio of the allowed width to the measured width, capped at 1.
        // For example, size 12, maximum 60 and measured 80 give 9, while a measured 40 keeps 12.
        // maxOf(1f) avoids dividing by zero on empty text.
        val fit = size * minOf(1f, maximumWidth / maxOf(1f, paint.measureText(value)))
        label(canvas, value, x, y, fit, color, bold)
    }

    private fun multiline(canvas: Canvas, value: String, rect: RectF, size: Float) {
        // Nothing is drawn when there is no text or the box cannot hold even one line at this
        // size.
        if (value.isEmpty() || rect.height() < size || rect.width() < size) {
            return
        }
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GRID
            textSize = size
        }
        val layout = StaticLayout.Builder.obtain(value, 0, value.length, text, rect.width().toInt())
            .setIncludePad(false)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setMaxLines(maxOf(1, (rect.height() / size).toInt()))
            .build()
        canvas.save()
        canvas.clipRect(rect)
        // StaticLayout draws from the origin, so the canvas is moved to the box's top-left corner
        // first.
        canvas.translate(rect.left, rect.top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun label(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        bold: Boolean = false,
        align: Paint.Align = Paint.Align.CENTER
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textAlign = align
        paint.textSize = size
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(value, x, y, paint)
    }

    private fun fill(canvas: Canvas, rect: RectF, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawRect(rect, paint)
    }

    private fun outline(canvas: Canvas, rect: RectF, color: Int, width: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.color = color
        canvas.drawRect(rect, paint)
        // The shared paint is left in FILL style after stroking, ready for the next helper.
        paint.style = Paint.Style.FILL
    }

    // Draws the bitmap scaled to fit inside rect, keeping its aspect ratio and centred.
    private fun drawAsset(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        // For example, a 100×50 bitmap in a 40×40 box gets scale 0.4 and is drawn 40×20, centred
        // vertically.
        val scale = minOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
        val width = bitmap.width * scale / 2f
        val height = bitmap.height * scale / 2f
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(rect.centerX() - width, rect.centerY() - height, rect.centerX() + width, rect.centerY() + height),
            paint
        )
    }
}
