/*
 * Shows a rating dialog where the user picks one to five stars. The chosen count sets the
 * headline, the prompt, the face at the top and the submit button's label. The selection is a
 * single remembered int inside the dialog content, starting at -1 for nothing chosen. Tapping a
 * star writes its index, and every part that reads it recomposes. The submit button stays disabled
 * until a star is picked and then passes the count to onRate, while a back press or outside tap
 * calls onDismissRequest.
 */
package mirelix.fixvideo.repairvideo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import mirelix.fixvideo.repairvideo.R
import mirelix.fixvideo.repairvideo.ui.theme.dim_orange
import mirelix.fixvideo.repairvideo.ui.theme.fab_background

/**
 * The dialog never hides itself: it stays on screen while it is in composition, so the caller has
 * to stop showing it from onDismissRequest or onRate.
 */
@Composable
fun RatingDialog(onDismissRequest: () -> Unit, onRate: (Int) -> Unit) {
    // With usePlatformDefaultWidth off, the card spans the window width minus the 20dp horizontal
    // padding below, instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = {
            onDismissRequest()
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        )
    ) {
        // -1 means no star has been selected yet
        val rate = remember { mutableIntStateOf(-1) }
        // Stacks three layers in declaration order: a white circle, the white card, and the face
        // image. Because the image is declared last, it draws over both.
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
        ) {
            // A 56dp corner radius is half of the 112dp size, so this draws a full white circle.
            // The card below starts 60dp down, so the top 60dp of the circle sticks out above it
            // as a bump behind the face.
            Box(
                modifier = Modifier
                    .size(112.dp)
                    .clip(RoundedCornerShape(56.dp))
                    .background(Color.White)
                    .align(Alignment.TopCenter)
            )
            // The 60dp top padding pushes the card down, so the circle overlaps its top by 112 -
            // 60 = 52dp.
            Column(
                modifier = Modifier
                    .padding(top = 60.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each value 1 to 5 picks its own headline, and -1 falls to the else branch. The
                // style also switches from bodyLarge to titleMedium once any star is chosen.
                Text(
                    text = when (rate.intValue) {
                        1 -> stringResource(id = R.string.horrible)
                        2 -> stringResource(id = R.string.bad)
                        3 -> stringResource(id = R.string.average)
                        4 -> stringResource(id = R.string.good)
                        5 -> stringResource(id = R.string.we_love_you_too)
                        else -> stringResource(id = R.string.working_hard)
                    },
                    modifier = Modifier.padding(start = 16.dp, top = 48.dp, end = 16.dp),
                    textAlign = TextAlign.Center,
                    style = if (rate.intValue == -1) {
                        MaterialTheme.typography.bodyLarge
                    } else {
                        MaterialTheme.typography.titleMedium
                    }
                )
                // Ratings 1 to 3 share one feedback prompt, while 4 and 5 each have their own
                // text.
                Text(
                    text = when (rate.intValue) {
                        1, 2, 3 -> stringResource(id = R.string.need_feedback)
                        4 -> stringResource(id = R.string.how_get_5_stars)
                        5 -> stringResource(id = R.string.rate_5_stars_on_google_play)
                        else -> stringResource(id = R.string.consider_rating_us)
                    },
                    modifier = Modifier.padding(top = 16.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Wrapping the width makes this column exactly as wide as the star row (5 × 48dp =
                // 240dp), so the arrow below lines up under the fifth star.
                Column(
                    modifier = Modifier
                        .wrapContentWidth()
                        .wrapContentHeight()
                        .padding(top = 16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.wrapContentWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Star i is filled when i ≤ rate. For example, with rate 3, stars 1 to 3
                        // are filled and 4 to 5 are empty. At -1 no star is filled.
                        for (i in 1..5) {
                            Image(
                                painter = painterResource(id = if (i <= rate.intValue) R.drawable.ic_star_filled else R.drawable.ic_star_not_filled),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(48.dp)
                                    .clickable {
                                        // Tapping the current star again leaves the value
                                        // unchanged, and nothing here resets it to -1 once a star
                                        // has been picked.
                                        rate.intValue = i
                                    }
                            )
                        }
                    }
                    // Aligned to the end of the star column and inset 16dp, so it points toward
                    // the last star.
                    Image(
                        painter = painterResource(id = R.drawable.baseline_turn_sharp_right_24),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .size(24.dp)
                            .align(Alignment.End),
                        colorFilter = ColorFilter.tint(dim_orange)
                    )
                }
                // Aligned to the end of the card rather than the star column, inset 32dp from the
                // right edge.
                Text(
                    text = stringResource(id = R.string.the_best_we_can_get),
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(end = 32.dp),
                    color = dim_orange,
                    fontSize = 13.sp
                )
                // Because the button is enabled only when rate is not -1, onRate only ever
                // receives a value from 1 to 5.
                Button(
                    onClick = {
                        onRate(rate.intValue)
                    }, modifier = Modifier
                        .padding(16.dp)
                        .height(48.dp)
                        .fillMaxWidth(),
                    enabled = rate.intValue != -1,
                    colors = ButtonDefaults.buttonColors(containerColor = fab_background)
                ) {
                    // The else branch only shows while the button is disabled, because any picked
                    // rating is 1 to 5.
                    when (rate.intValue) {
                        1, 2, 3, 4 -> Text(text = stringResource(id = R.string.rate_the_application))
                        5 -> Text(text = stringResource(id = R.string.rate_5_stars_on_google_play))
                        else -> Text(text = stringResource(id = R.string.consider_rating_us))
                    }
                }
            }
            // A 100dp image with 16dp padding leaves a 68dp face, centered at the top over the
            // white circle.
            Image(
                painter = painterResource(
                    id = when (rate.intValue) {
                        1 -> R.drawable.angry_face
                        2 -> R.drawable.bad_face
                        3 -> R.drawable.acceptable_face
                        4 -> R.drawable.good_face
                        5 -> R.drawable.happy_face
                        else -> R.drawable.rate_top_default_ic
                    }
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .padding(16.dp)
                    .align(Alignment.TopCenter),
            )
        }
    }
}

/**
 * The trailing lambda is onRate, so both callbacks do nothing here.
 */
@Preview(showBackground = true)
@Composable
fun RatingDialogPreview() {
    RatingDialog(onDismissRequest = { }) {
    }
}
