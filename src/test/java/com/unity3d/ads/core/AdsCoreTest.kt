/*
 * Checks the volume flow and the token provider under Robolectric. The flow test collects events
 * into a list while it applies four settings changes, each announced with notifyChange. It then
 * cancels the collector and checks both the events and that the observer was removed.
 */
package com.unity3d.ads.core

import android.media.AudioManager
import android.provider.Settings
import com.unity3d.ads.core.data.datasource.AndroidDynamicDeviceInfoDataSource
import com.unity3d.ads.core.data.datasource.VolumeSettingsChange
import com.unity3d.ads.core.data.repository.AndroidSessionRepository
import com.unity3d.ads.core.domain.CommonTokenNumberProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsCoreTest {

    @Test
    fun volumeFlowEmitsOnlyWhatChanged() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val audio = context.getSystemService(AudioManager::class.java)!!
        val events = mutableListOf<VolumeSettingsChange>()
        // Unconfined starts the collection at once, so the observer is registered before the first
        // change.
        val collector = launch(Dispatchers.Unconfined) { AndroidDynamicDeviceInfoDataSource(context).volumeSettingsChange().toList(events) }
        // One above the current volume, so the first change is a real one.
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1
        // The second step changes nothing, so its notification must add no event. Silent is
        // expected to give MuteChange(true) and vibrate MuteChange(false), so three events in all.
        val changes = listOf<() -> Unit>(
            { audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0) },
            {},
            { audio.ringerMode = AudioManager.RINGER_MODE_SILENT },
            { audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE })
        for (change in changes) {
            change()
            context.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        }
        collector.cancel()
        // join waits until awaitClose has unregistered the observer, which the final check relies
        // on.
        collector.join()
        assertEquals(listOf(VolumeSettingsChange.VolumeChange(volume.toDouble()), VolumeSettingsChange.MuteChange(true),
            VolumeSettingsChange.MuteChange(false)), events)
        assertTrue(shadowOf(context.contentResolver).getContentObservers(Settings.System.CONTENT_URI).isEmpty())
    }

    @Test
    fun tokenNumberIsTakenOncePerProvider() {
        val session = AndroidSessionRepository()
        val provider = CommonTokenNumberProvider(session)
        // Two calls on one provider return the same number. A new provider on the same session
        // gets the next one, so each provider takes one number from the session.
        assertEquals(provider(), provider())
        assertEquals(provider() + 1, CommonTokenNumberProvider(session)())
    }
}
