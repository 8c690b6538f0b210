/*
 * Builds a HomeViewModel for whatever class is requested; the cast is unchecked, so the factory
 * fits only requests for HomeViewModel.
 */
package mirelix.fixvideo.repairvideo.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class HomeViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(context) as T
}
