/*
 * Board cell layout from boards.json; color is a parsed packed colour int.
 */
package cn.norlevik.roomtest

internal data class Cell(val n: Int, val x: Float, val y: Float, val columns: Int, val color: Int)
