// Stand-in for Google Play Billing (not served here): a small store whose catalog and held purchases
// the host's part stocks in PlayStore, as the store's console would. Unpaid unless a test sets paying.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

object PlayStore {
    val catalog = mutableListOf<ProductDetails>()
    val purchases = mutableListOf<Purchase>()
    var paying = false
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object { @JvmStatic fun newBuilder(context: Context) = Builder() }

    private val ok = BillingResult(BillingResponseCode.OK)

    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(ok, PlayStore.catalog.filter { product ->
            params.productList.any { it.productId == product.productId && it.productType == product.productType }
        })

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, PlayStore.purchases.filter { it.productType == params.productType })

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStore.purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(if (purchase != null) ok else BillingResult(BillingResponseCode.ERROR))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        if (!PlayStore.paying) return listener!!.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        val product = params.productDetailsParamsList[0].productDetails!!
        val id = UUID.randomUUID().toString()
        val purchase = Purchase(listOf(product.productId), "token-$id", "order-$id", System.currentTimeMillis(),
            productType = product.productType)
        val old = PlayStore.purchases.indexOfFirst { it.purchaseToken == params.subscriptionUpdateParams?.oldPurchaseToken }
        if (old >= 0) PlayStore.purchases[old] = purchase else PlayStore.purchases.add(purchase)
        listener!!.onPurchasesUpdated(ok, listOf(purchase))
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>) {
    class SubscriptionOfferDetails(val offerToken: String, val offerTags: MutableList<String>, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String)
}

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val orderId: String,
    val purchaseTime: Long,
    val purchaseState: Int = PurchaseState.PURCHASED,
    var isAcknowledged: Boolean = false,
    val productType: String = BillingClient.ProductType.SUBS,
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

// The params below are their own builders: newBuilder() gives a blank one, build() gives it back.
class QueryProductDetailsParams(@JvmField var productList: List<Product> = emptyList()) {
    fun setProductList(productList: List<Product>) = apply { this.productList = productList }
    fun build() = this

    class Product(@JvmField var productId: String? = null, @JvmField var productType: String? = null) {
        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = this

        companion object { @JvmStatic fun newBuilder() = Product() }
    }

    companion object { @JvmStatic fun newBuilder() = QueryProductDetailsParams() }
}

class QueryPurchasesParams(@JvmField var productType: String? = null) {
    fun setProductType(productType: String) = apply { this.productType = productType }
    fun build() = this

    companion object { @JvmStatic fun newBuilder() = QueryPurchasesParams() }
}

class AcknowledgePurchaseParams(@JvmField var purchaseToken: String? = null) {
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object { @JvmStatic fun newBuilder() = AcknowledgePurchaseParams() }
}

class BillingFlowParams(
    @JvmField var productDetailsParamsList: List<ProductDetailsParams> = emptyList(),
    @JvmField var subscriptionUpdateParams: SubscriptionUpdateParams? = null,
) {
    fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) =
        apply { this.productDetailsParamsList = productDetailsParamsList }
    fun setSubscriptionUpdateParams(subscriptionUpdateParams: SubscriptionUpdateParams) =
        apply { this.subscriptionUpdateParams = subscriptionUpdateParams }
    fun build() = this

    class ProductDetailsParams(@JvmField var productDetails: ProductDetails? = null, @JvmField var offerToken: String? = null) {
        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
        fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
        fun build() = this

        companion object { @JvmStatic fun newBuilder() = ProductDetailsParams() }
    }

    class SubscriptionUpdateParams(@JvmField var oldPurchaseToken: String? = null) {
        fun setOldPurchaseToken(oldPurchaseToken: String) = apply { this.oldPurchaseToken = oldPurchaseToken }
        fun build() = this

        companion object { @JvmStatic fun newBuilder() = SubscriptionUpdateParams() }
    }

    companion object { @JvmStatic fun newBuilder() = BillingFlowParams() }
}
