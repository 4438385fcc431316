/*
 * RoomApi sends JSON requests to a configurable game server and keeps the endpoint and a session
 * cookie in SharedPreferences, so both survive restarts. configure checks and stores a new
 * endpoint, and it drops the session when the endpoint changes. call builds
 * "<endpoint>/api/<path>", sends a GET or a POST with a JSON body, records the session cookie and
 * reports failures as ApiError codes. tasks reads one room's task list through call, and the
 * top-level helpers read optional JSON values.
 */
package cn.norlevik.roomtest

import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class RoomApi(private val preferences: SharedPreferences) {
    @Volatile
    var endpoint: String = preferences.getString("endpoint", "https://game.example").orEmpty().let {
        // Saved addresses of retired test servers are replaced by the default endpoint.
        val old = setOf(
            "https://old-tunnel-a.example",
            "https://old-tunnel-b.example"
        )
        if (old.contains(it)) {
            preferences.edit().putString("endpoint", "https://game.example").apply()
            "https://game.example"
        } else it
    }
        private set
    /**
     * Holds only the "name=value" pair from the last session Set-Cookie, and every request sends
     * it back.
     */
    private var cookie: String? = preferences.getString("session", null)

    fun configure(raw: String) {
        val next = validateEndpoint(raw)
        // Only a different address resets the session, so saving the same endpoint again keeps the
        // login and a cookie from one server is never sent to another.
        if (next != endpoint) {
            endpoint = next
            cookie = null
            preferences.edit().putString("endpoint", next).remove("session").apply()
        }
    }

    fun call(path: String, body: JSONObject? = null): JSONObject {
        if (endpoint.isBlank()) throw ApiError("endpoint_required")
        // The value loaded from preferences is not checked at startup, so each call validates it
        // again before use.
        val base = validateEndpoint(endpoint)
        val url = try { URI("$base/api/$path").toURL() } catch (e: Exception) { throw ApiError("service_unavailable") }
        val connection = try { url.openConnection() as HttpURLConnection } catch (e: Exception) { throw ApiError("service_unavailable") }
        try {
            // With redirects off, the request and its cookie stay on the validated host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 4500
            connection.readTimeout = 6000
            connection.setRequestProperty("Accept", "application/json")
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null; the empty text then fails JSON parsing and becomes
            // service_unavailable.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val value = try { JSONObject(text) } catch (e: Exception) { throw ApiError("service_unavailable") }
            // A 4xx or 5xx body such as {"error":"x"} throws ApiError("x"), and one without an
            // "error" field throws service_unavailable.
            if (code !in 200..299) throw ApiError(value.optString("error", "service_unavailable"))
            connection.getHeaderField("Set-Cookie")?.let { raw ->
                val pair = raw.substringBefore(';')
                // Attributes after ';' are dropped, so "chess_local_session=abc; Path=/" stores
                // "chess_local_session=abc".
                if (pair.startsWith("chess_local_session=")) {
                    // A session cookie with an empty value clears the stored one.
                    cookie = pair.takeIf { it.substringAfter('=').isNotEmpty() }
                    // Putting a null string removes the key, which clears the saved session.
                    preferences.edit().putString("session", cookie).apply()
                }
            }
            return value
        } catch (error: ApiError) {
            throw error
        } catch (e: Exception) {
            throw ApiError("service_unavailable")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns cellLimit paired with the tasks keyed by cell, and a repeated cell keeps the last
     * task. Missing fields throw JSONException rather than ApiError.
     */
    fun tasks(code: String): Pair<Int, Map<Int, Task>> {
        val value = call("rooms/$code/tasks")
        val array = value.getJSONArray("tasks")
        return value.getInt("cellLimit") to (0 until array.length()).associate { index ->
            val task = array.getJSONObject(index)
            val translations = task.optJSONObject("translations")?.let { json ->
                json.keys().asSequence().associateWith(json::getString)
            }.orEmpty()
            task.getInt("cell") to Task(task.getString("zh"), task.getString("en"), task.getInt("seconds"), translations)
        }
    }

    companion object {
        private fun validateEndpoint(raw: String): String {
            val url = try { URI(raw.trim()) } catch (e: Exception) { throw ApiError("invalid_endpoint") }
            val host = url.host ?: throw ApiError("invalid_endpoint")
            val numbers = host.split('.').mapNotNull(String::toIntOrNull)
            // Plain http is only accepted for localhost and private IPv4 ranges.
            val localHttp = host == "localhost" || (numbers.size == 4 && numbers.all { it in 0..255 } && (
                numbers[0] == 127 || numbers[0] == 10 || (numbers[0] == 192 && numbers[1] == 168) || (numbers[0] == 172 && numbers[1] in 16..31)))
            val valid = (url.scheme == "https" || (url.scheme == "http" && localHttp)) && url.rawUserInfo == null && url.rawQuery == null &&
                url.rawFragment == null && url.rawPath in listOf("", "/") && (url.port == -1 || url.port in 1..65535)
            if (!valid) throw ApiError("invalid_endpoint")
            return raw.trim().trimEnd('/')
        }
    }
}

fun JSONObject.objectOrNull(name: String): JSONObject? = optJSONObject(name)

/**
 * org.json's isNull is true for a missing key as well as for JSON null, so both return null.
 */
fun JSONObject.numberOrNull(name: String): Int? = if (isNull(name)) null else getInt(name)

fun JSONArray.numbers(): List<Int> = (0 until length()).map(::getInt)
