/*
 * Drives a video repair screen: it scans a Room-backed list of corrupted videos, finds a reference
 * path for the chosen video, repairs it into the cache directory, then copies the result to the
 * Movies folder for saving or sharing. Compose state holds the selected video and the fixed path.
 * LiveData and StateFlows carry the scan, reference-loading, fix-completion and saved-URI signals.
 * The expected order is: set corruptedVideo, call findRef or setRef, call fix, then saveToGallery
 * or share. resetFixedState and resetSavedUri clear the flags before another repair.
 */
package mirelix.fixvideo.repairvideo.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Bundle

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

import timber.log.Timber

import mirelix.fixvideo.repairvideo.copyVideoToMoviesFolder
import mirelix.fixvideo.repairvideo.getReferencePath
import mirelix.fixvideo.repairvideo.repairVideo
import mirelix.fixvideo.repairvideo.shareVideo
import mirelix.fixvideo.repairvideo.db.Video
import mirelix.fixvideo.repairvideo.db.VideoDatabase
import mirelix.fixvideo.repairvideo.repository.VideoRepository

class HomeViewModel(context: Context) : ViewModel() {

    var isRatingRequested = false

    private val _referencePath = MutableLiveData<String>()
    val referencePath: LiveData<String> get() = _referencePath

    /**
     * findRef, fix and save all read this, so it must be set first. With it null, findRef does
     * nothing and fix reports a failure.
     */
    var corruptedVideo by mutableStateOf<Video?>(null)
    var fixedVideoPath by mutableStateOf<String?>(null)

    private val _isFixed = MutableStateFlow(false)
    val isFixed: StateFlow<Boolean> = _isFixed

    private val _saveVideoUri = MutableStateFlow<Uri?>(null)
    val saveVideoUri: StateFlow<Uri?> = _saveVideoUri

    // Initialize the database
    private val db = Room.databaseBuilder(
        context,
        VideoDatabase::class.java, "video-database"
    ).build()

    private val videoDao = db.videoDao()
    private val videoRepository = VideoRepository(videoDao)

    // StateFlow holding the list of corrupted videos
    private val _corruptedVideos = videoRepository
        .getAllVideos()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList()
        )

    /**
     * Collection runs only while the UI collects, plus five seconds after the last collector
     * leaves. Until the first emission, value is the empty list.
     */
    val corruptedVideos: StateFlow<List<Video>> = _corruptedVideos

    private val _isScanningCorrupted = MutableLiveData<Boolean>()
    val isScanningCorrupted: LiveData<Boolean> get() = _isScanningCorrupted

    private val _isLoadingRef = MutableLiveData<Boolean>()
    val isLoadingRef: LiveData<Boolean> get() = _isLoadingRef

    /**
     * Makes the scan one-shot per ViewModel instance, so later calls to loadCorruptedVideos return
     * at once.
     */
    private var needToLoadVideos = true

    // Function to scan for corrupted videos
    fun loadCorruptedVideos(context: Context) {
        if (!needToLoadVideos) return
        needToLoadVideos = false
        // setValue here runs on the calling thread, so the first call must come from the main
        // thread. Inside the IO coroutine, postValue is used instead.
        _isScanningCorrupted.value = true

        viewModelScope.launch(Dispatchers.IO) {
            videoRepository.removeDeletedVideosFromDb()
            videoRepository.scanForCorruptedVideos()
            _isScanningCorrupted.postValue(false)

            val bundle = Bundle().apply {
                // The count comes from the StateFlow's current value. Without an active collector
                // it can still be the initial empty list, so 0 may be logged.
                putInt("number", _corruptedVideos.value.size)
            }
            FirebaseAnalytics.getInstance(context).logEvent("number_of_corrupted_videos", bundle)
        }
    }

    fun findRef() {
        corruptedVideo?.let { video ->
            _isLoadingRef.value = true
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // Both values are posted from the IO thread. The loading flag is cleared only
                    // after the reference path has been queued.
                    _referencePath.postValue(getReferencePath(video.path))
                    _isLoadingRef.postValue(false)
                }
            }
        }
    }

    fun fix(
        context: Context,
    ) {
        viewModelScope.launch {
            val video = corruptedVideo
            // This stays null until findRef's posted value lands or setRef is called. Calling fix
            // earlier takes the failure branch below.
            val reference = referencePath.value
            // With no video or reference, this reports a failed repair so the UI moves on.
            if (video == null || reference == null) {
                fixedVideoPath = null
                _isFixed.value = true
                return@launch
            }

            fixedVideoPath = withContext(Dispatchers.IO) {
                val outputDir = context.cacheDir.apply { mkdirs() }
                try {
                    // isGoodRefVideo is true only for that exact folder string. Any exception from
                    // the repair becomes a null path, which counts as a failed fix.
                    repairVideo(
                        outputFolder = outputDir.absolutePath,
                        referenceVideoPath = reference,
                        corruptedVideoPath = video.path,
                        isGoodRefVideo = video.folder == "AzScreenRecorder"
                    )
                } catch (e: Exception) {
                    Timber.e(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    null
                }
            }

            Timber.d("Fixed video path: %s", fixedVideoPath)

            val bundle = Bundle().apply {
                putBoolean("is_succeeded", fixedVideoPath != null)
            }

            FirebaseAnalytics.getInstance(context).logEvent("fix_result", bundle)

            // Set on both success and failure; the UI tells them apart by fixedVideoPath. It stays
            // true until resetFixedState.
            _isFixed.value = true
        }
    }

    private fun save(context: Context) {
        val video = corruptedVideo
        val fixedPath = fixedVideoPath
        if (video != null && fixedPath != null) {
            // Strip the extension when there is one
            val dotIndex = video.name.lastIndexOf(".")
            // For example, "clip.final.mp4" has its last dot at index 10, giving "clip.final" and
            // then "clip.final_fixed_by_VFixer". A name with no dot is kept whole.
            val corruptedVideoName = if (dotIndex >= 0) video.name.substring(0, dotIndex) else video.name
            val fixedVideoName = "${corruptedVideoName}_fixed_by_VFixer"
            // Both callers run this on the IO dispatcher. The URI is whatever the copy returns,
            // possibly null.
            _saveVideoUri.value = copyVideoToMoviesFolder(
                context, fixedPath, fixedVideoName
            )
        }
    }

    fun share(context: Context) {
        viewModelScope.launch {
            // Check if the video is already saved
            if (_saveVideoUri.value == null) {
                // If not, save it
                withContext(Dispatchers.IO) {
                    // Copying happens only when no saved URI exists, so repeated shares reuse one
                    // copy until resetSavedUri clears it.
                    save(context)
                }
            }

            // Share the saved video
            _saveVideoUri.value?.let { sharedUri ->
                withContext(Dispatchers.Main) {
                    // If saving produced no URI, nothing is shared.
                    shareVideo(context, sharedUri)
                }
            }
        }
    }

    fun saveToGallery(context: Context) {
        // Save the video to the gallery
        viewModelScope.launch(Dispatchers.IO) {
            // Unlike share, this copies again on every call and replaces any existing saved URI.
            save(context)
        }
    }

    fun resetFixedState() {
        _isFixed.value = false
    }

    fun resetSavedUri() {
        _saveVideoUri.value = null
    }

    // Set the reference video path
    fun setRef(path: String) {
        // Must run on the main thread. A findRef post still pending can later overwrite this path.
        _referencePath.value = path
    }
}
