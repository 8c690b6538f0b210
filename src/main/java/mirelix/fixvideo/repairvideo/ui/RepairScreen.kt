/*
 * Shows the repair screen, where the user checks a corrupted video, picks a reference video with
 * the system document picker and starts the repair. RepairScreen reads the state held by
 * HomeViewModel. While the reference is loading it shows only a spinner. After that it shows the
 * corrupted video's name, then either AddReferenceView or ChangeReferenceView together with
 * RepairButton. A picked file is checked with getVideoInfo and isValidReference; a good path goes
 * to setRef, and a bad one opens showInvalidRefDialog, which can relaunch the same picker. A
 * repair click calls fix, and the screen waits for isFixed to turn true before it navigates or
 * reports the failure.
 */
package mirelix.fixvideo.repairvideo.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import androidx.navigation.NavHostController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber
import java.io.File
import java.util.Locale
import mirelix.fixvideo.repairvideo.getVideoInfo
import mirelix.fixvideo.repairvideo.isValidReference
import mirelix.fixvideo.repairvideo.toAnnotatedString
import mirelix.fixvideo.repairvideo.R
import mirelix.fixvideo.repairvideo.ui.theme.fab_background
import mirelix.fixvideo.repairvideo.ui.theme.lesser_grey
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel

/**
 * Shown only while no reference path is set. The button opens the document picker limited to video
 * MIME types and logs an analytics event for the attempt.
 */
@Composable
fun AddReferenceView(videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, modifier: Modifier = Modifier) {
    val context = LocalContext.current

    // Explanation text
    Row(modifier = Modifier.padding(16.dp)) {
        // The explanation comes from an HTML-formatted string resource, so it goes through
        // getAnnotatedString to keep its styling.
        Text(
            text = getAnnotatedString(R.string.add_reference_explaination)
        )
    }

    // Apply Reference button
    Button(
        onClick = {
            videoLauncher.launch(arrayOf("video/*")) // Launch video picker
            FirebaseAnalytics.getInstance(context).logEvent("open_document_tree_for_correct", null)
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = fab_background,
        ),
    ) {
        Text(stringResource(R.string.add_reference))
    }

}

/**
 * Shown once a reference exists. It displays the reference file's name and a CHANGE link that
 * relaunches the same picker, so a new pick goes through the same validation path.
 */
@Composable
fun ChangeReferenceView(videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, refPath: String, modifier: Modifier = Modifier) {
    Text(
        text = getAnnotatedString(R.string.reference_explaination),
        modifier = Modifier.padding(16.dp)
    )

    Text(
        text = stringResource(R.string.reference_video_title),
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp),
    )

    // Selected reference video
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(lesser_grey),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // File(refPath).name keeps only the last path segment, so "/storage/videos/ref.mp4" shows
        // as "ref.mp4". The weight with fill = false lets a long name shrink rather than push the
        // CHANGE text out of the row.
        Text(
            text = File(refPath).name,
            modifier = Modifier
                .padding(16.dp)
                .weight(1f, fill = false)//shows trailing elements
        )
        // Locale.ROOT keeps the uppercasing the same on every device, whatever its language.
        Text(
            text = stringResource(R.string.change)
                .uppercase(Locale.ROOT),
            modifier = Modifier
                .padding(end = 16.dp)
                .clickable {
                    videoLauncher.launch(arrayOf("video/*")) // Launch video picker
                },
            textDecoration = TextDecoration.Underline,
        )

    }
    Text(
        text = stringResource(R.string.change_suggestion),
        modifier = Modifier
            .padding(start = 16.dp),
        fontStyle = FontStyle.Italic,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * A full-width button that only forwards clicks to the caller. The caller decides what a repair
 * click does.
 */
@Composable
fun RepairButton(onRepairClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onRepairClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = fab_background,
        ),
    ) {
        Text(stringResource(R.string.repair))
    }

}

@Composable
fun RepairScreen(
    navController: NavHostController,
    viewModel: HomeViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // With no corrupted video the screen can't work. The effect shows a toast, writes a
    // Crashlytics breadcrumb and goes back, and the return stops the rest of the UI from being
    // composed. The Unit key means the effect runs once while this branch stays in composition.
    if (viewModel.corruptedVideo == null) {
        LaunchedEffect(Unit) {
            Toast.makeText(context, context.getString(R.string.invalid_video), Toast.LENGTH_LONG)
                .show()
            //Crashlytics
            FirebaseCrashlytics.getInstance().log("Corrupted video is null")
            navController.navigateUp()
        }
        return
    }
    // A null referencePath means no reference has been chosen yet. This picks between the add view
    // and the change-plus-repair views further down.
    val referencePath = viewModel.referencePath.observeAsState().value
    // The initial value of true keeps the spinner up until the LiveData emits its first value.
    val isLoadingRef = viewModel.isLoadingRef.observeAsState(true).value

    if (isLoadingRef) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Show a progress indicator while the reference is loading
            CircularProgressIndicator()
        }
        return
    }

    // The !! relies on the null check at the top of this function, which returns early when the
    // value is null.
    val corruptedVideo = viewModel.corruptedVideo!!

    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        val isFixed by viewModel.isFixed.collectAsState()
        // A local flag, kept across recompositions. A repair click sets it to true, and the
        // isFixed effect sets it back to false.
        var showProgressBar by remember {
            mutableStateOf(false)
        }

        // Navigate if is fixed is true
        LaunchedEffect(isFixed) {
            // The effect restarts each time isFixed changes but only acts on true. A missing
            // fixedVideoPath at that point counts as a failed repair.
            if (isFixed) {
                //Dismiss progress bar
                showProgressBar = false
                //check if corrected path exist
                if (viewModel.fixedVideoPath != null) {
                    //navigate to preview
                    navController.navigate("VideoPreview")
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.toast_video_repair_failed),
                        Toast.LENGTH_LONG
                    ).show()


                    // Log the failure to analytics
                    val bundle = Bundle()
                    // The failure event records both paths. Either one may be null in the bundle.
                    bundle.putString("corrupt_path", viewModel.corruptedVideo?.path)
                    bundle.putString("reference_path", viewModel.referencePath.value)
                    FirebaseAnalytics.getInstance(context).logEvent(
                        "repair_failed", bundle
                    )
                }
                // This runs after both the navigation and the failure toast, so the view model's
                // repair result is cleared either way.
                viewModel.resetFixedState()
            }
        }
        //Video Picker to select video
        lateinit var launcher: ManagedActivityResultLauncher<Array<String>, Uri?>
        // The launcher is declared lateinit before being assigned so that its own result callback
        // can pass it to showInvalidRefDialog, which lets "select another" reopen this same
        // picker. A null uri means the picker was cancelled, and nothing happens.
        launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                // Handle the selected video here
                var valid = false

                // valid starts false and only becomes true if isValidReference accepts the parsed
                // path. An exception from getVideoInfo or from the !! therefore ends with the
                // invalid-reference dialog rather than a crash.
                try {
                    val videoInfo = getVideoInfo(context, uri)
                    //Check if video is valid
                    valid = isValidReference(videoInfo?.path)
                    if (valid) {
                        // Only a validated path reaches the view model, which then updates
                        // referencePath and recomposes this screen.
                        viewModel.setRef(videoInfo!!.path)
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    Timber.d("Error when parsing reference")
                }
                if (!valid) {
                    showInvalidRefDialog(context, launcher)
                }
            }
        }

        // Title for the corrupted video row. The row below it matches the style of the reference
        // row.
        Text(
            text = stringResource(R.string.corrupted_video_title),
            modifier = Modifier
                .padding(start = 16.dp, top = 16.dp),
        )

        // Corrupted video
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(lesser_grey),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {

            // Same shrinking rule as the reference name, so a long file name stays inside the
            // rounded row.
            Text(
                text = corruptedVideo.name,
                modifier = Modifier
                    .padding(16.dp)
                    .weight(1f, fill = false)//shows trailing elements

            )
        }

        //show reference video preview if available
        if (referencePath == null) {
            // No reference path set
            AddReferenceView(
                videoLauncher = launcher
            )

        } else {
            //If there is a reference, show change reference view
            ChangeReferenceView(
                videoLauncher = launcher,
                refPath = referencePath
            )


            // Spacer to push the button to the bottom
            Spacer(modifier = modifier.weight(1f))

            //Show repair button as long as we have a reference
            RepairButton(onRepairClick = {
                FirebaseAnalytics.getInstance(context).logEvent("repair_click", null)
                //Show a progress bar on this page, until the video is fixed and moved to preview page
                showProgressBar = true
                viewModel.fix(context)
            }

            )
        }
        // The dialog is drawn over the screen while the flag is set, from the repair click until
        // isFixed turns true.
        if (showProgressBar) {
            ProgressBarDialog() // Show the progress bar UI here
        }



    }

}

/**
 * The string is read through stringResource, so this helper must run inside a composition. Compact
 * HTML mode separates block elements with single line breaks, and toAnnotatedString turns the
 * Spanned result into text that Compose can draw.
 */
@Composable
private fun getAnnotatedString(@StringRes id: Int): AnnotatedString {
    val text = stringResource(id)
    val spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
    return spanned.toAnnotatedString()
}

fun showInvalidRefDialog(context: Context, videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // A plain View-based dialog built from the Context handed in, here LocalContext from the
    // screen. It lives outside Compose state, so recomposition doesn't touch it.
    val builder = AlertDialog.Builder(context)
    builder.setTitle(context.getString(R.string.invalid_reference_video))
    // getText, unlike getString, keeps any styling in the message resource.
    builder.setMessage(context.getText(R.string.dialog_msg_invalid_ref_video))
    builder.setNegativeButton(R.string.cancel) { dialog, _ ->
        dialog.dismiss()
    }
    // "Select another" relaunches the picker with the same video filter. Its result goes back
    // through the launcher's callback, which validates it and can show this dialog again.
    builder.setPositiveButton(context.getString(R.string.select_another)) { dialog, _ ->
        // Let the user pick another video
        videoLauncher.launch(arrayOf("video/*"))
        dialog.dismiss()

    }

    builder.show()
}
