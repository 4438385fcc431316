/*
 * Placement of one board arrow: asset key, position and rotation angle.
 */
package cn.norlevik.roomtest

internal data class Arrow(val asset: String, val x: Float, val y: Float, val angle: Float)
