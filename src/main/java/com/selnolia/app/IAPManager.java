/*
 * Wraps the Play Billing client for two subscription products and reports purchase progress as
 * maps passed to MainActivity.Companion.emitDataInChannel. init builds the client and, once setup
 * finishes, loads product details into products and the user's subscriptions into purchases;
 * purchase() later reads both, so it relies on those async queries having completed. A purchase
 * picks the product by ID, picks an offer token and launches the billing flow. The result arrives
 * in purchasesUpdatedListener, which acknowledges the first purchase, waits, and emits purchased
 * or failed; each map carries a state key of purchasing, purchased or failed.
 */
package com.selnolia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IAPManager {

    /**
     * Single shared instance created at class load; callers share its client and cached lists.
     */
    static IAPManager instance = new IAPManager();
    BillingClient billingClient;
    /**
     * Set by the product details callback; null until that callback runs.
     */
    List<ProductDetails> products;
    /**
     * Subscriptions from queryPurchasesAsync; reset to null at the start of each refresh and set
     * again in its callback, so readers see null in between.
     */
    List<Purchase> purchases;

    String methodChannelKey = "com.selnolia.app/channel";
    String initMethodKey = "com.selnolia.app/init";
    String purchaseMethodKey = "com.selnolia.app/purchase";
    String getProductsMethodKey = "com.selnolia.app/getProducts";
    String getPurchaseTokenMethodKey = "com.selnolia.app/getPurchaseToken";
    String cancelSubscriptionMethodKey = "com.selnolia.app/cancelSubscription";
    String onTransactionEventKey = "com.selnolia.app/onTransaction";
    /**
     * Order ID last emitted by acknowledgePurchases; cleared when a new purchase starts, so a
     * repeat report of the same order is ignored only until the next purchase() call.
     */
    private String lastPurchaseOrderID;

    /**
     * Receives results of launched billing flows; only the first purchase in the list is handled,
     * and a non-OK code (for example a user cancel), a null list or an empty list emits failed.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
        System.out.println("Purchases " + list);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null && !list.isEmpty()) {
            acknowledgePurchases(list.get(0));
        } else {
            emitFailState();
        }
    };

    void init(Context context) {
        billingClient = null;
        // A new client replaces any earlier one, with pending purchases enabled so purchases may
        // arrive in the pending state.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Runs on any setup result, OK or not, then reloads products and existing
                // subscriptions.
                getProducts(context);
                getOldPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }


    void getProducts(Context context) {

        // Building the client here gives the query below a client to call; init will also call
        // getProducts again once setup finishes.
        if (billingClient == null) {
            System.out.println("Android : billingClient is null");
            init(context);
        }

        // Both IDs are subscriptions, so one query returns details for the monthly and yearly
        // plans.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("akhdar_premium_monthly")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("akhdar_premium_yearly")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());


        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        // The callback overwrites products without checking the result code.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> products = productDetailsList
        );
    }

    private void getOldPurchases() {
        this.purchases = null;

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams,
                (billingResult, list) -> {
                    this.purchases = list;
                    // acknowledge pending purchases
                    acknowledgePendingPurchases();
                }
        );
    }

    private void acknowledgePendingPurchases() {
        // Acknowledges each PURCHASED subscription not yet acknowledged; pending ones are left for
        // a later refresh, and the response is ignored, so a failed acknowledgement is only
        // repeated when this runs again.
        for (int i = 0; i < this.purchases.size(); i++) {
            Purchase purchase = this.purchases.get(i);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        }
                );
            }

        }
    }

    void purchase(Activity activity, String productID, String offer, String oldProductID) {

        HashMap<String, Object> map = new HashMap<>();
        // Tells the listener a purchase is under way before any lookup, so a later failed or
        // purchased state follows it.
        map.put("state", "purchasing");
        MainActivity.Companion.emitDataInChannel(map);

        // Array holder lets the lambda assign the match; if IDs repeat, the last matching product
        // wins.
        ProductDetails[] purchasedProduct = new ProductDetails[1];
        purchasedProduct[0] = null;
        // Reset so acknowledgePurchases does not skip an order matching the previous attempt's ID.
        lastPurchaseOrderID = null;

        // forEach on collections needs API 24 (N); below that no product is matched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            products.forEach(productDetails -> {
                if (productDetails.getProductId().equals(productID)) {
                    purchasedProduct[0] = productDetails;
                }
            });
        }
        purchase(activity, purchasedProduct[0], offer, oldProductID);
    }

    void purchase(Activity activity, ProductDetails product, String offer, String oldProductID) {
        // Array holder lets the lambda set the chosen token.
        final String[] offerToken = {null};

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails =
                product.getSubscriptionOfferDetails();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subscriptionOfferDetails.forEach(offerDetails -> {
                List<String> offerTags = offerDetails.getOfferTags();
                // Tags are lowercased in the list itself so the tag check below ignores case;
                // offer "Trial" matches tag "trial".
                for (int i = 0; i < offerTags.size(); i++)
                    offerTags.set(i, offerTags.get(i).toLowerCase());

                System.out.println("getOfferTags : " + offerTags.toString());
                // With no offer named, the first offer in the list is kept and later ones are
                // skipped by the null check.
                if (offer == null || offer.isEmpty()) {
                    System.out.println("NO OFFER TOKEN, PRICE IS " + offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                    if (offerToken[0] == null) {
                        offerToken[0] = offerDetails.getOfferToken();
                    }
                } else if (offerTags.contains(offer.toLowerCase())) {
                    System.out.println("OFFER TOKEN ACQUIRED, PRICE IS " + offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                    offerToken[0] = offerDetails.getOfferToken();
                }

            });
        }

        // No token means no offer matched, or none was scanned below API 24, so failed is emitted
        // and no flow starts.
        if (offerToken[0] == null) {
            System.out.println("ERROR! Can not find offer " + offer + ", productID " + product.getProductId());
            emitFailState();
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .setOfferToken(offerToken[0])
                        .build()
        );

        // Null here means the old product was not among the cached purchases.
        BillingFlowParams billingFlowParams = getBillingFlowParams(oldProductID, productDetailsParamsList);

        if (billingFlowParams == null) {
            emitFailState();
            return;
        }

        // The outcome comes back in purchasesUpdatedListener, not from this call.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /* GET PURCHASE TOKEN */
    String getPurchaseToken() {
        // Returns the token of the first cached subscription; purchases must already be loaded and
        // non-empty.
        return this.purchases.get(0).getPurchaseToken();
    }

    /* CANCEL SUBSCRIPTION */
    void cancelSubscription(Context context, String productID) {
        String packageUrl = "com.selnolia.app";
        // Opens the Play Store subscriptions page for this product and package; the user cancels
        // there, and this code cancels nothing itself.
        String url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", productID, packageUrl);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        ContextCompat.startActivity(context, i, null);
    }

    /* ***** Helpers *****  */
    private BillingFlowParams getBillingFlowParams(String oldProductID, List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList) {
        BillingFlowParams billingFlowParams;
        if (oldProductID != null) {
            Purchase oldPurchase = null;
            // Each purchase is matched by its first product ID only; the first match supplies the
            // old token.
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().get(0).equals(oldProductID)) {
                    oldPurchase = purchase;
                    break;
                }
            }
            if (oldPurchase == null)
                return null;

            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchase.getPurchaseToken()).build();
            // Replacement flow: the new product params plus the old purchase token tell Play to
            // switch the existing subscription.
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setSubscriptionUpdateParams(subscriptionUpdateParams)
                    .build();
        } else {
            // No old product, so a plain new subscription flow.
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        }
        return billingFlowParams;
    }

    private void acknowledgePurchases(Purchase purchase) {
        // Skips a purchase whose order was already emitted, so the same order reported twice is
        // not acknowledged or emitted again.
        if (lastPurchaseOrderID != null && lastPurchaseOrderID.equals(purchase.getOrderId())) {
            System.out.println("lastPurchaseOrderID");
            return;
        }

        // Pending or unspecified states are reported as failed and not acknowledged.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            emitFailState();
            return;
        }

        System.out.println("acknowledgePurchases");
        System.out.println(purchase.getPurchaseState());
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Array holder receives the async acknowledgement result from the lambda.
        BillingResult[] result = new BillingResult[1];
        billingClient.acknowledgePurchase(
                acknowledgePurchaseParams,
                billingResult -> {
                    System.out.println("onAcknowledgePurchaseResponse");
                    result[0] = billingResult;
                }
        );
        try {
            // Blocks the calling thread for 3 seconds to give the acknowledgement callback time to
            // run; if it has not run by then, result[0] is null and failed is emitted.
            TimeUnit.SECONDS.sleep(3);
            HashMap<String, Object> map = new HashMap<>();
            map.put("product_id", purchase.getProducts().get(0));

            if (result[0] != null
                    && result[0].getResponseCode() == BillingClient.BillingResponseCode.OK) {
                map.put("state", "purchased");
                map.put("transaction_date", purchase.getPurchaseTime());
                map.put("transaction_id", purchase.getOrderId());
                // Refreshes the cached purchases so a later upgrade or token lookup sees the new
                // subscription.
                getOldPurchases();
            } else {
                map.put("state", "failed");
            }
            // Recorded for both outcomes, so a repeat report of this order is skipped either way.
            lastPurchaseOrderID = purchase.getOrderId();
            MainActivity.Companion.emitDataInChannel(map);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the failure paths; the map carries only the state, no product ID.
     */
    private void emitFailState() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("state", "failed");
        MainActivity.Companion.emitDataInChannel(map);
    }
}
