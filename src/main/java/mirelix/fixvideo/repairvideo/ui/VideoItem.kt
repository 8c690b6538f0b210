/*
 * One row of the video list: the name above a line of folder and size, with the whole row
 * selecting the video.
 */
package mirelix.fixvideo.repairvideo.ui

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import mirelix.fixvideo.repairvideo.db.Video

@Composable
fun VideoItem(video: Video, onSelected: (video: Video) -> Unit) {
    val size = Formatter.formatShortFileSize(LocalContext.current, video.size)
    // padding comes after clickable, so the touch area and ripple include the padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelected(video) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(video.name, style = MaterialTheme.typography.titleMedium)
        Text(
            listOfNotNull(video.folder, size).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
