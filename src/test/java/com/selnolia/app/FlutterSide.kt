package com.selnolia.app

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// The Flutter (Dart) side's part, for the example and the tests, through the activity engine's messenger.

/** Calls a method on a channel and gives its reply: the result, the error it raised, or "not implemented". */
fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
    var reply: Any? = null
    (flutterEngine!!.dartExecutor.binaryMessenger.handlers[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
        override fun notImplemented() { reply = "not implemented" }
    })
    return reply
}

fun MainActivity.listen(channel: String, onEvent: (Any?) -> Unit) =
    (flutterEngine!!.dartExecutor.binaryMessenger.handlers[channel] as EventChannel.StreamHandler)
        .onListen(null, EventChannel.EventSink(onEvent))

/** Stocks the store with the app's two subscriptions, as the store's console would. */
fun stockSubscriptions() {
    for ((id, price) in listOf("akhdar_premium_monthly" to "$4.99", "akhdar_premium_yearly" to "$39.99")) {
        PlayStore.catalog += ProductDetails(id, BillingClient.ProductType.SUBS, listOf(
            SubscriptionOfferDetails("$id-base", mutableListOf(), PricingPhases(listOf(PricingPhase(price)))),
            SubscriptionOfferDetails("$id-intro", mutableListOf("Intro"), PricingPhases(listOf(PricingPhase("$1.99")))),
        ))
    }
}
