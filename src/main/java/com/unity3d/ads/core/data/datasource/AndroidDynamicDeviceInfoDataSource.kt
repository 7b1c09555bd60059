package com.unity3d.ads.core.data.datasource

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/*
 * Device values that change while the app runs, read from Android's AudioManager.
 */
class AndroidDynamicDeviceInfoDataSource(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getStreamVolume(streamType: Int): Double = audioManager.getStreamVolume(streamType).toDouble()

    fun getRingerMode(): Int = audioManager.ringerMode

    /**
     * Volume and mute changes while collected: a VolumeContentObserver registered for changes of
     * the system settings, starting from the current values, and unregistered when the collector stops.
     */
    fun volumeSettingsChange(): Flow<VolumeSettingsChange> = callbackFlow {
        val currentVolume = Ref.DoubleRef().apply { element = getStreamVolume(AudioManager.STREAM_MUSIC) }
        val currentRingerMode = Ref.IntRef().apply { element = getRingerMode() }
        val observer = VolumeContentObserver(this@AndroidDynamicDeviceInfoDataSource, currentVolume, this, currentRingerMode)
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        awaitClose { context.contentResolver.unregisterContentObserver(observer) }
    }
}
