/*
 * Records in the given preferences that the user has already rated.
 */
package mirelix.fixvideo.repairvideo.ui

import mirelix.fixvideo.repairvideo.data.UserPreferences

suspend fun markUserRated(preferences: UserPreferences) {
    preferences.setUserRated(true)
}
