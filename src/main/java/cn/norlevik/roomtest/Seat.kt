/*
 * One occupied seat; RoomState uses null for empty seats.
 */
package cn.norlevik.roomtest

data class Seat(val name: String, val ready: Boolean, val member: Boolean)
