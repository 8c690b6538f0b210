package mirelix.fixvideo.repairvideo.ui.theme

import androidx.compose.ui.graphics.Color

val dim_orange = Color(0xFFE0913A)
// Dark enough for white text on buttons
val fab_background = Color(0xFFB23C0C)
val lesser_grey = Color(0xFFEEEEEE)
val sunset_orange = Color(0xFFFF6F3C)
