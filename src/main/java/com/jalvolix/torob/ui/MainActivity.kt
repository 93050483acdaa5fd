/*
 * Sets up the Compose UI for the app and chooses the screen it starts on. On creation the activity
 * records an app-open event and sets its content through MainThemeContent, passing a lambda that
 * opens CaptchaActivity. HomeNavHost decides the start route inside a LaunchedEffect keyed by a
 * boot counter. While no route has been chosen it shows a splash screen, and if the backend cannot
 * be reached it shows a retry screen instead. Once a route is set, it draws a status strip above a
 * NavHost. Every destination in that NavHost shares one nav controller, one coroutine scope and
 * the account UI state.
 */
package com.jalvolix.torob.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalvolix.torob.App
import com.jalvolix.torob.analytics.appOpen
import com.jalvolix.torob.ui.account.AccountViewModel
import com.jalvolix.torob.ui.captcha.CaptchaActivity
import com.jalvolix.torob.ui.common.StatusStrip
import com.jalvolix.torob.ui.home.HomeViewModel
import com.jalvolix.torob.ui.home.HomeViewModelFactory

class MainActivity : ComponentActivity() {

    /**
     * Created on first access through the App-backed factory and scoped to this activity, so the
     * same instance survives configuration changes.
     */
    internal val homeViewModel: HomeViewModel by viewModels {
        HomeViewModelFactory(application as App)
    }

    internal val accountViewModel: AccountViewModel by viewModels {
        AccountViewModel.factory(application as App)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as App
        app.eventTracker.appOpen()

        // Opens the captcha as a separate activity on top of this one; the lambda is handed down
        // to the home and shop routes.
        val onRequestCaptcha: () -> Unit = { startActivity(Intent(this, CaptchaActivity::class.java)) }

        setContent {
            MainThemeContent(app, this, onRequestCaptcha)
        }
    }

    /** A new session sends the events queued while signed out. */
    fun onTokenChanged(token: String?) {
        // A null token means there is no session, so nothing is flushed and the queue stays as it
        // is.
        if (token != null) (application as App).eventTracker.flushNow()
    }

    @Composable
    internal fun HomeNavHost(app: App, onRequestCaptcha: () -> Unit) {
        val navController = rememberNavController()
        val coroutineScope = rememberCoroutineScope()
        val accountUiState = accountViewModel.ui.collectAsState()
        val accountUi by accountUiState
        // This is false whenever the account or its subscription is missing, because null never
        // equals "basic". It is recomputed on each new account UI value.
        val isBasicPlan = accountUi.account?.subscription?.planCode == "basic"

        // Observe reactive freshness state from RefreshManager.
        val freshnessStatuses = app.refreshManager.states.collectAsState()

        // null until the start route is decided; the splash shows meanwhile.
        var startTarget by remember { mutableStateOf<String?>(null) }
        var backendDown by remember { mutableStateOf(false) }
        // The boot counter is the key of the LaunchedEffect below. Changing its value cancels the
        // running decision and starts a fresh one.
        val bootAttempt = remember { mutableIntStateOf(0) }
        LaunchedEffect(bootAttempt.intValue) {
            // Both flags are reset first, so a retry shows the splash again instead of leaving the
            // offline screen on display.
            backendDown = false
            startTarget = null
            // Reachability probe plus the startup session fetch; if either fails the offline state is
            // shown instead of a start screen.
            if (!app.accountRepository.isServerReachable(attempts = 5) || app.accountRepository.getMe() == null) {
                // Because || short-circuits, getMe is only called when the probe succeeds. A null
                // session is treated the same as an unreachable server.
                backendDown = true
                return@LaunchedEffect
            }
            // These are plain holders, created anew on each run, that resolveStartDestination
            // writes into. "wizard" is used if it sets no route.
            val networkError = mutableStateOf(false)
            val startDest = mutableStateOf("wizard")
            resolveStartDestination(app, networkError, startDest)
            if (networkError.value) {
                backendDown = true
                return@LaunchedEffect
            }
            val route = startDest.value
            // An upsell target is kept only while the live session still has a plan; otherwise the wizard.
            startTarget = if (route == "upsell") {
                // The session is fetched again here. For example, a route of "upsell" with a null
                // subscription starts on "wizard".
                val me = app.accountRepository.getMe()
                if (me?.subscription == null) "wizard" else "upsell"
            } else route
        }

        if (backendDown) {
            // Offline state on the theme background; retry restarts the start decision.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // The retry screen receives the counter state that keys the startup effect.
                HomeNavRetryScreen(retryTrigger = bootAttempt)
            }
            // The early return keeps the splash and the NavHost out of this composition.
            return
        }

        if (startTarget == null) {
            SplashScreen()
            return
        }

        // Freshness strip above the NavHost.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val isAdmin = accountUi.account.user?.isAdmin == true
            StatusStrip(
                isAdmin = isAdmin,
                states = freshnessStatuses.value,
                onOpenList = {
                    navController.navigate("home") { popUpTo("home"); launchSingleTop = true }
                },
                onAdminClick = { navController.navigate("admin_sync") { launchSingleTop = true } },
            )
            // Effects run after the composition is applied, so the NavHost below has set its graph
            // before collectPaywallEvents can use navController.
            LaunchedEffect(Unit) { collectPaywallEvents(app, navController) }
            // The !! holds because the null case returned above. NavHost only reads
            // startDestination when it first sets its graph.
            NavHost(navController = navController, startDestination = startTarget!!) {

                composable("wizard") {
                    WizardRoute(this@MainActivity, navController, it)
                }

                composable("home") {
                    // HomeRoute returns a composable lambda, which is then called with the
                    // destination scope and the back stack entry. The other routes written with
                    // (this, it) follow the same pattern.
                    HomeRoute(this@MainActivity, onRequestCaptcha, isBasicPlan, navController, accountUiState)(this, it)
                }

                composable("upsell") {
                    UpsellRoute(navController)(this, it)
                }

                composable("profile") {
                    ProfileRoute(this@MainActivity, navController)(this, it)
                }

                composable("paywall") {
                    PaywallRoute(this@MainActivity, navController)(this, it)
                }

                composable("archived") {
                    ArchivedNavContent(it, app, navController)
                }

                composable("admin_sync") {
                    AdminSyncNavContent(it, app, navController)
                }

                composable(
                    route = "shop/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.LongType }),
                ) {
                    ShopDetailRoute(app, navController, this@MainActivity, coroutineScope, isBasicPlan, onRequestCaptcha)(this, it)
                }

                composable(
                    route = "compare/{myId}/{externalId}",
                    arguments = listOf(
                        navArgument("myId") { type = NavType.LongType },
                        navArgument("externalId") { type = NavType.StringType },
                    ),
                ) {
                    CompareRoute(app, navController, coroutineScope, it)
                }

                composable(
                    route = "listing/{id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.LongType },
                    ),
                ) {
                    ProductDetailRoute(app, navController, coroutineScope)(this, it)
                }
            }
        }
    }
}
