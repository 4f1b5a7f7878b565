/*
 * Reports whether any current audio output device is a Bluetooth device (classic A2DP or SCO, or
 * an LE headset or speaker), using the AudioManager taken from the given activity.
 */
package com.selnolia.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

class CarModeManager() {
    var methodChannelKey: String = "com.selnolia.app/CarModeManagerChannel"
    var isBluetoothOutputMethodKey: String = "com.selnolia.app/isBluetoothOutput"

    /**
     * * Method determines if output audio device is bluetooth.
     * @param activity - An instance of the current Activity.
     */
    fun isBluetoothOutput(activity: MainActivity) : Boolean {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // AudioManager.getDevices exists only from API 23 (M), so older devices always get false,
        // even with Bluetooth audio connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            var bluetooth = false
            // The flag only ever turns from false to true, so one matching device is enough and
            // list order does not matter. An empty device list returns false.
            for (audioInfo in audioDevices) {
                if (audioInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || audioInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || audioInfo.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || audioInfo.type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                    bluetooth = true
                }
            }
            return bluetooth
        } else {
            return false
        }
    }
}
