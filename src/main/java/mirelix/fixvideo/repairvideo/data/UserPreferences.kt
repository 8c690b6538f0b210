/*
 * Stores a rated flag and an edit counter in a Preferences DataStore. Each value can be read as a
 * live Flow or as a single suspend read, and both fall back to false or 0 when the key has never
 * been written.
 */
package mirelix.fixvideo.repairvideo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class UserPreferences(context: Context) {
    private val dataStore: DataStore<Preferences> = context.dataStore

    companion object {
        val USER_RATED_KEY = booleanPreferencesKey("user_rated")
        val FIXED_NUMBER_KEY = intPreferencesKey("successful_edits")
    }

    val userRatedFlow: Flow<Boolean> = dataStore.data.map { it[USER_RATED_KEY] ?: false }
    val successfulEditsFlow: Flow<Int> = dataStore.data.map { it[FIXED_NUMBER_KEY] ?: 0 }

    /**
     * first() takes only the current snapshot, so callers get one value instead of a stream they
     * must collect.
     */
    suspend fun getFixedNumber(): Int = dataStore.data.first()[FIXED_NUMBER_KEY] ?: 0
    suspend fun getUserRated(): Boolean = dataStore.data.first()[USER_RATED_KEY] ?: false

    suspend fun setUserRated(rated: Boolean) {
        dataStore.edit { it[USER_RATED_KEY] = rated }
    }

    suspend fun incrementFixedNumber() {
        // The read and write share one edit transaction, so concurrent increments are serialized
        // and none is lost; an absent key starts from 0, so the first call stores 1.
        dataStore.edit { preferences ->
            val current = preferences[FIXED_NUMBER_KEY] ?: 0
            preferences[FIXED_NUMBER_KEY] = current + 1
        }
    }
}
