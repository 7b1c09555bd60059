/*
 * Watches for settings changes and turns them into volume and mute events. Each callback rereads
 * the music stream volume and the ringer mode, compares them with the shared Ref holders, updates
 * the holders, and emits a VolumeSettingsChange only for values that changed.
 */
package com.unity3d.ads.core.data.datasource

import android.database.ContentObserver
import android.media.AudioManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

class VolumeContentObserver(
    private val source: AndroidDynamicDeviceInfoDataSource,
    private val currentVolume: Ref.DoubleRef,
    private val producer: ProducerScope<VolumeSettingsChange>,
    private val currentRingerMode: Ref.IntRef
): ContentObserver(null){
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        val activeVolume = source.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Comparing with the stored value avoids repeat events when an unrelated setting triggers
        // the observer.
        if(activeVolume != currentVolume.element){
            currentVolume.element = activeVolume
            producer.trySendBlocking(VolumeSettingsChange.VolumeChange(activeVolume))
        }

        val activeRingerMode = source.getRingerMode()
        if(activeRingerMode != currentRingerMode.element){
            currentRingerMode.element = activeRingerMode
            // Only silent mode counts as muted, so vibrate mode reports false.
            producer.trySendBlocking(VolumeSettingsChange.MuteChange(activeRingerMode == AudioManager.RINGER_MODE_SILENT))
        }
    }

}
