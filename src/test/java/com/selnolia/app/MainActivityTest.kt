package com.selnolia.app

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val iap = IAPManager.instance
    private val carMode = CarModeManager()

    private fun isBluetoothOutput(vararg outputs: Int): Any? {
        val audioManager = activity.getSystemService(AudioManager::class.java)
        shadowOf(audioManager).setOutputDevices(outputs.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        return activity.call(carMode.methodChannelKey, carMode.isBluetoothOutputMethodKey)
    }

    @Test
    fun launcherStartsMainActivity() {
        val launch = activity.packageManager.getLaunchIntentForPackage("com.selnolia.app")
        assertEquals(MainActivity::class.java.name, launch!!.component!!.className)
    }

    @Test
    fun carModeTellsWhetherABluetoothOutputIsListed() {
        assertEquals(true, isBluetoothOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP))
        assertEquals(false, isBluetoothOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER))
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        assertEquals("not implemented", activity.call(carMode.methodChannelKey, "unknown"))
        assertEquals("not implemented", activity.call(iap.methodChannelKey, "unknown"))
    }

    @Test
    fun cancelSubscriptionOpensPlaySubscriptionsPage() {
        activity.call(iap.methodChannelKey, iap.cancelSubscriptionMethodKey, mapOf("productID" to "akhdar_premium_yearly"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://play.google.com/store/account/subscriptions?sku=akhdar_premium_yearly&package=com.selnolia.app",
            started.dataString)
    }
}
