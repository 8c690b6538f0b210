/*
 * Lists the app's screens, each with a string resource title; Upgrade has -1 instead.
 */
package mirelix.fixvideo.repairvideo

enum class AppScreen(val title: Int) {
    VideoList(title = R.string.app_name),
    Repair(title = R.string.repair),
    VideoPreview(title = R.string.preview),
    Upgrade(title = -1)
}
