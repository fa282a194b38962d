package dev.brimelor.autograph

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One shared empty object, so an empty scope does not allocate a new one.
 */
internal val emptyJsonObject: JsonObject = JsonObject(emptyMap())

/** This map as a [JsonObject]: itself when it already is one. */
internal fun Map<String, JsonElement>.asJsonObject(): JsonObject = this as? JsonObject ?: JsonObject(this)
