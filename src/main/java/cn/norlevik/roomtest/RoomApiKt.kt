@file:JvmName("RoomApiKt")

package cn.norlevik.roomtest

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.objectOrNull(name: String): JSONObject? = optJSONObject(name)

fun JSONObject.numberOrNull(name: String): Int? = if (isNull(name)) null else getInt(name)

fun JSONArray.numbers(): List<Int> = (0 until length()).map(::getInt)
