package com.selnolia.app

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IAPManagerTest {
    private val iap = IAPManager.instance
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val events = mutableListOf<Any?>()

    @Before
    fun stockStore() {
        PlayStore.catalog.clear()
        PlayStore.purchases.clear()
        PlayStore.paying = false
        stockSubscriptions()
        activity.listen(iap.onTransactionEventKey) { events += it }
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) = activity.call(iap.methodChannelKey, method, arguments)

    private fun purchase(productID: String, offer: String? = null, oldProductID: String? = null) =
        call(iap.purchaseMethodKey, mapOf("productID" to productID, "offer" to offer, "oldProductID" to oldProductID))

    private fun states() = events.map { (it as Map<*, *>)["state"] }

    @Test
    fun initAcknowledgesHeldPurchasesAndLoadsTheAppsSubscriptions() {
        PlayStore.catalog += ProductDetails("other_product", BillingClient.ProductType.SUBS, listOf())
        PlayStore.purchases += Purchase(listOf("akhdar_premium_monthly"), "held", "order-held", 0)
        PlayStore.purchases += Purchase(listOf("akhdar_premium_yearly"), "pending", "order-pending", 0, Purchase.PurchaseState.PENDING)
        call(iap.initMethodKey)
        assertEquals(listOf(true, false), PlayStore.purchases.map { it.isAcknowledged })
        assertEquals(listOf("akhdar_premium_monthly", "akhdar_premium_yearly"), call(iap.getProductsMethodKey))
    }

    @Test
    fun unpaidPurchaseFails() {
        call(iap.initMethodKey)
        purchase("akhdar_premium_monthly", "intro")
        assertEquals(listOf("purchasing", "failed"), states())
    }

    @Test
    fun unknownOfferOrUnheldOldProductFailsBeforePaying() {
        PlayStore.paying = true
        call(iap.initMethodKey)
        purchase("akhdar_premium_monthly", "no_such_offer")
        purchase("akhdar_premium_yearly", oldProductID = "akhdar_premium_monthly")
        assertEquals(listOf("purchasing", "failed", "purchasing", "failed"), states())
        assertTrue(PlayStore.purchases.isEmpty())
    }

    @Test
    fun paidPurchaseIsAcknowledgedAndAnUpgradeTakesItsPlace() {
        PlayStore.paying = true
        call(iap.initMethodKey)
        purchase("akhdar_premium_monthly")
        val bought = PlayStore.purchases.single()
        assertTrue(bought.isAcknowledged)
        assertEquals(mapOf("state" to "purchased", "product_id" to "akhdar_premium_monthly",
            "transaction_id" to bought.orderId, "transaction_date" to bought.purchaseTime), events[1])
        assertEquals(bought.purchaseToken, call(iap.getPurchaseTokenMethodKey))

        purchase("akhdar_premium_yearly", "intro", "akhdar_premium_monthly")
        assertEquals("akhdar_premium_yearly", PlayStore.purchases.single().products[0])
        assertEquals("purchased", states().last())
    }
}
