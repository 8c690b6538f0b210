/*
 * App theme with one light color scheme built from the orange palette; roles not set here keep
 * lightColorScheme's defaults, whatever the system's dark setting.
 */
package mirelix.fixvideo.repairvideo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    primary = fab_background,
    secondary = sunset_orange,
    tertiary = dim_orange,
    primaryContainer = lesser_grey,
)

@Composable
fun MireLixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
