/*
 * Single-key readers over JSON text; each call parses the whole text again, and malformed text
 * throws JSONException.
 */
package app.util

import org.json.JSONObject

/** Each reads one key of a JSON object text; a missing key gives 0, "" or false. */
fun jsonInt(json: String, key: String): Int = JSONObject(json).optInt(key)

fun jsonString(json: String, key: String): String = JSONObject(json).optString(key)

fun jsonBoolean(json: String, key: String): Boolean = JSONObject(json).optBoolean(key)
