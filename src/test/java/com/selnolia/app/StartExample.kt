package com.selnolia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: Robolectric starts MainActivity as Android would; this does the Flutter side's part. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        stockSubscriptions()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val iap = IAPManager.instance
        activity.listen(iap.onTransactionEventKey) { println("onTransaction event: $it") }
        fun call(method: String, arguments: Map<String, Any?>? = null) =
            println("$method -> ${activity.call(iap.methodChannelKey, method, arguments)}")

        call(iap.initMethodKey)
        call(iap.getProductsMethodKey)
        call(iap.purchaseMethodKey, mapOf("productID" to "akhdar_premium_monthly", "offer" to "intro"))
        call(iap.getPurchaseTokenMethodKey)
        call(iap.cancelSubscriptionMethodKey, mapOf("productID" to "akhdar_premium_monthly"))
        val started = shadowOf(activity).nextStartedActivity
        println("started: ${started.action} ${started.dataString}")
        val carMode = CarModeManager()
        println("${carMode.isBluetoothOutputMethodKey} -> ${activity.call(carMode.methodChannelKey, carMode.isBluetoothOutputMethodKey)}")
    }
}
