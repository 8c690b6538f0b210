/*
 * Builds the app's navigation shell: a Scaffold whose top bar follows the current route, and a
 * NavHost with three routes that all share one HomeViewModel. The current back-stack entry drives
 * both the bar's title and whether a back control shows. Picking a video on the list logs an
 * analytics event, stores the pick on the view model, calls findRef() and then pushes Repair.
 * TopBar adds an overflow menu with feedback and privacy entries.
 */
package mirelix.fixvideo.repairvideo

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.google.firebase.analytics.FirebaseAnalytics

import mirelix.fixvideo.repairvideo.ui.RepairScreen
import mirelix.fixvideo.repairvideo.ui.VideoListScreen
import mirelix.fixvideo.repairvideo.ui.VideoPreviewScreen
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel

/**
 * The caller owns viewModel, and every route gets this same instance, so state written on one
 * screen stays visible on the next.
 */
@Composable
fun MainScreen(viewModel: HomeViewModel, navController: NavHostController = rememberNavController()) {
    // Read once during composition so the onSelected callback below can pass a Context to
    // FirebaseAnalytics later.
    val context = LocalContext.current
    // Collected as state, so each navigation recomposes this function and the top bar picks up the
    // new route.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Route strings must match AppScreen constant names exactly, because enum valueOf throws
    // IllegalArgumentException for any other name. Before the first entry exists the route is null
    // and falls back to "VideoList".
    val currentScreen = AppScreen.valueOf(backStackEntry?.destination?.route ?: "VideoList")
    // The back control shows only when there is a previous entry, so the start destination has
    // none.
    Scaffold(
        topBar = {
            TopBar(
                appScreen = currentScreen,
                canNavigateBack = navController.previousBackStackEntry != null,
                navigateUp = { navController.navigateUp() },
            )
        },
        content = { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = "VideoList",
                modifier = Modifier.padding(innerPadding),
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Start,
                        animationSpec = tween(700)
                    )
                },
                exitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Start,
                        animationSpec = tween(700)
                    )
                },
                popEnterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.End,
                        animationSpec = tween(700)
                    )
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.End,
                        animationSpec = tween(700)
                    )
                }
            ) {
                // Start destination. Forward moves slide toward Start and pops slide toward End,
                // each over 700 ms.
                composable("VideoList") {
                    // Order matters here. The chosen video is stored on the shared view model and
                    // findRef() is called before Repair is pushed, so the model already holds the
                    // pick when Repair composes. The analytics bundle carries only the folder
                    // name.
                    VideoListScreen(viewModel = viewModel, onSelected = {
                        val bundle = Bundle()
                        bundle.putString("folder_name", it.folder)
                        FirebaseAnalytics.getInstance(context).logEvent("folder_of_corrupt", bundle)
                        viewModel.corruptedVideo = it
                        viewModel.findRef()
                        navController.navigate("Repair")
                    }, modifier = Modifier.fillMaxSize())
                }
                // Gets the controller as well as the view model, so it can navigate on its own.
                composable("Repair") {
                    RepairScreen(navController, viewModel)
                }
                // Has no route from this file, so it is reached only by navigation from another
                // screen given the controller.
                composable("VideoPreview") {
                    VideoPreviewScreen(navController, viewModel)
                }
            }
        },
    )
}
// TopBar content
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(
    appScreen: AppScreen,
    canNavigateBack: Boolean,
    navigateUp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered in TopBar's own composition, so the menu's open state survives recomposition.
    var showMenu by remember { mutableStateOf(false) }
    val context = LocalContext.current
    TopAppBar(
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            titleContentColor = MaterialTheme.colorScheme.primary,
        ),
        title = {
            if (appScreen.title != -1) {
                // A title of -1 means no text is shown, and such screens get a Close icon instead
                // of the back arrow.
                Text(stringResource(id = appScreen.title))
            }
        }, navigationIcon = {
            if (canNavigateBack) {
                // Only shown when canNavigateBack is true. Both icons call the same navigateUp
                // lambda.
                IconButton(onClick = navigateUp) {
                    Icon(
                        imageVector = if (appScreen.title == -1) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back"
                    )
                }
            }
        }, actions = {
            IconButton(onClick = { showMenu = !showMenu }) {
                // Toggles the menu, so a second tap closes it again.
                Icon(Icons.Default.MoreVert, contentDescription = "Menu")
            }
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                // The ?. skips sendFeedback when getActivity() returns null. The menu closes
                // either way.
                DropdownMenuItem(
                    text = {
                        Text(text = stringResource(R.string.feedback))
                    }, onClick = {
                        context.getActivity()?.sendFeedback()
                        showMenu = false
                    }
                )
                // Hands a VIEW intent for the privacy URL to whatever app the system resolves,
                // then closes the menu.
                DropdownMenuItem(
                    text = {
                        Text(text = stringResource(R.string.privacy))
                    }, onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    "http://links.example/privacy"
                                )
                            )
                        )
                        showMenu = false
                    }
                )
            }
        })
}
