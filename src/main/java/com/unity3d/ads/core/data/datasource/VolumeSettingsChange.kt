/*
 * The events of the volume flow: a new music volume as a Double, or a changed mute state.
 */
package com.unity3d.ads.core.data.datasource

sealed class VolumeSettingsChange {
    data class VolumeChange(val volume: Double) : VolumeSettingsChange()
    data class MuteChange(val isMuted: Boolean) : VolumeSettingsChange()
}
