/*
 * Loads board layout data and images from the app's assets and builds ChessBoard views from them.
 * boards.json is parsed once, and its paired and four cell lists are read eagerly, so a missing
 * key fails at construction. Bitmaps are decoded on first request and cached by key. board picks
 * the four-cell or paired layout from room.four and parses the arrow entries again on each call.
 */
package cn.norlevik.roomtest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.json.JSONObject

internal class BoardAssets(private val context: Context) {
    private val bitmaps = HashMap<String, Bitmap>()
    private val definition = JSONObject(context.assets.open("boards.json").bufferedReader().use { it.readText() })
    private val paired = cells("paired")
    private val four = cells("four")

    private fun cells(key: String) = definition.getJSONArray(key).let { array ->
        (0 until array.length()).map { index -> array.getJSONObject(index).let { Cell(it.getInt("n"), it.getDouble("x").toFloat(), it.getDouble("y").toFloat(), it.getInt("columns"), Color.parseColor(it.getString("color"))) } }
    }

    /**
     * Decodes "<key>.webp" on first use and keeps it; checkNotNull throws IllegalStateException if
     * decoding returns null.
     */
    fun bitmap(key: String): Bitmap = bitmaps.getOrPut(key) { context.assets.open("$key.webp").use { checkNotNull(BitmapFactory.decodeStream(it)) } }

    fun board(context: Context, room: RoomState, tasks: Map<Int, Task>, languages: AppLanguages): ChessBoard {
        val arrows = definition.getJSONArray("arrows")
        // The bitmap loader is passed as a function reference, so the board shares this cache.
        return ChessBoard(context, room, tasks, languages, if (room.four) four else paired, (0 until arrows.length()).map { index -> arrows.getJSONObject(index).let { Arrow(it.getString("asset"), it.getDouble("x").toFloat(), it.getDouble("y").toFloat(), it.getDouble("angle").toFloat()) } }, ::bitmap)
    }
}
