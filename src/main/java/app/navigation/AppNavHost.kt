package app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.ui.mainscreen.ApiSettingsScreen
import app.ui.mainscreen.LayoutPlayerScreen
import app.ui.mainscreen.MainScreen
import io.brararen.ui.registration.RegistrationScreen

/**
 * The app's screens: pairing ("registration"), the player ("layout_test"), layout management
 * ("main") and the read-only API settings ("api_settings").
 */
@Composable
fun AppNavHost(navController: NavHostController, initialDestination: String) {
    NavHost(navController = navController, startDestination = initialDestination) {
        composable("registration") {
            RegistrationScreen(
                onRegistered = {
                    // Pairing is not a place to come back to.
                    navController.navigate("layout_test") {
                        popUpTo("registration") { inclusive = true }
                    }
                }
            )
        }
        composable("layout_test") {
            LayoutPlayerScreen(onOpenLayouts = { navController.navigate("main") })
        }
        composable("main") {
            MainScreen(
                onOpenPlayer = {
                    // Back to the player this screen was opened from (one player and view model); its start
                    // after the stop rebuilds it from the active layout.
                    navController.popBackStack("layout_test", inclusive = false)
                },
                onOpenSettings = { navController.navigate("api_settings") }
            )
        }
        composable("api_settings") {
            ApiSettingsScreen(onBackClick = { navController.popBackStack() })
        }
    }
}
