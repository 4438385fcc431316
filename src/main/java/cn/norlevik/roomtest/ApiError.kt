/*
 * Exception carrying a string error code, also used as its message.
 */
package cn.norlevik.roomtest

internal class ApiError(val code: String) : Exception(code)
