package dev.brimelor.autograph

import kotlinx.serialization.json.JsonObject

/**
 * The analytics client an app hands to the Autograph host. Screen views
 * tracked by this library are sent to it.
 */
public interface Tracker {
    /** Records a view of the screen [name] with its [properties]. */
    public fun screen(name: String, properties: JsonObject)
}
