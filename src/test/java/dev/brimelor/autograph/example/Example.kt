/*
 * Runs a desktop window with two navigation destinations, each opening the other on click.
 * Everything sits inside an Autograph host whose tracker prints every screen event. An outer
 * AutographScope adds app=example, and TrackScreenViews follows the controller after the NavHost.
 */
package dev.brimelor.autograph.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.compose.Autograph
import dev.brimelor.autograph.compose.AutographScope
import dev.brimelor.autograph.compose.TrackScreenViews
import kotlinx.serialization.json.JsonObject

/** Prints each screen event, its name and its properties as JSON. */
private object PrintingTracker : Tracker {
    /**
     * JsonObject's toString renders the properties as JSON text.
     */
    override fun screen(name: String, properties: JsonObject) = println("screen $name $properties")
}

/** A window of two screens that move to each other on a click, their views tracked. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Autograph example") {
        // The host must wrap the content, since reading LocalTracker without it throws.
        Autograph(PrintingTracker) {
            AutographScope("app" to "example") {
                val navController = rememberNavController()
                NavHost(navController, startDestination = "home") {
                    composable("home") {
                        // Each click navigates, and that navigation should then be printed as a
                        // screen view.
                        BasicText("Home: click to open details", Modifier.clickable { navController.navigate("details") })
                    }
                    composable("details") {
                        BasicText("Details: click to go home", Modifier.clickable { navController.navigate("home") })
                    }
                }
                // Called inside the scope with the same controller the NavHost uses, so views
                // follow its destinations.
                navController.TrackScreenViews()
            }
        }
    }
}
