/*
 * Wraps one Play Billing connection for the whole process: setup queries product details and past
 * one-time purchases, and purchases from setup or from a finished flow are acknowledged or
 * consumed, then published per sku as LiveData. Product details arrive asynchronously after setup
 * and launchBillingFlow depends on them, so a buy before they arrive, or with no store, only logs
 * a warning. The class is itself the client's purchase and connection listener, so every callback
 * below comes from the client it builds.
 */
package mirelix.fixvideo.repairvideo.billing

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Purchase state from the Play Store. Where there is no store, setup fails, nothing is purchased
 * and the billing flow is not launched.
 */
class BillingDataSource private constructor(
    context: Context,
    private val inappSkus: Array<String>,
    private val subscriptionSkus: Array<String>?,
    private val autoConsumeSkus: Array<String>?
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Filled by the details queries after setup; launchBillingFlow can only start for skus found
     * here.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()
    /**
     * One LiveData per sku, created on first request holding false, so an observer attached before
     * setup still receives the later true.
     */
    private val purchased = mutableMapOf<String, MutableLiveData<Boolean>>()
    /**
     * Carries only skus bought through onPurchasesUpdated, not purchases restored at setup.
     */
    private val newPurchases = MutableLiveData<List<String>>()
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        // Connecting in the constructor means setup, and with it the queries below, begins as soon
        // as the instance exists.
        billingClient.startConnection(this)
    }

    fun isPurchased(sku: String): LiveData<Boolean> = purchasedData(sku)

    private fun purchasedData(sku: String) = purchased.getOrPut(sku) { MutableLiveData(false) }

    fun observeNewPurchases(): LiveData<List<String>> = newPurchases

    fun launchBillingFlow(activity: Activity?, sku: String) {
        val details = productDetails[sku]
        if (activity == null || details == null) {
            Timber.w("Can't launch the billing flow for %s", sku)
            return
        }
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // Subscriptions need an offer token and the first offer is used; one-time products have no
        // subscription offers, so none is set for them.
        details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        billingClient.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        )
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Without an OK setup nothing is queried, so every sku stays unpurchased and no product
        // details exist.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Timber.w("Billing setup failed: %s", billingResult.debugMessage)
            return
        }
        queryProductDetails(BillingClient.ProductType.INAPP, inappSkus)
        subscriptionSkus?.let { queryProductDetails(BillingClient.ProductType.SUBS, it) }
        // Only one-time purchases are restored here; subscription purchases are not queried.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { _, purchases -> processPurchases(purchases) }
    }

    /**
     * Only logs; startConnection is called nowhere else in this class.
     */
    override fun onBillingServiceDisconnected() {
        Timber.w("Billing service disconnected")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Cancellations, errors and a null list all end here without touching any state.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            Timber.d("Purchases not updated: %s", billingResult.debugMessage)
            return
        }
        val skus = processPurchases(purchases)
        // Only purchases that reached PURCHASED are reported; an update holding only pending ones
        // posts nothing.
        if (skus.isNotEmpty()) newPurchases.postValue(skus)
    }

    private fun queryProductDetails(type: String, skus: Array<String>) {
        val products = skus.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build()
        ) { result, detailsList ->
            Timber.d("Product details: %s", result.debugMessage)
            // Skus the store doesn't return are simply absent from the map.
            detailsList.forEach { productDetails[it.productId] = it }
        }
    }

    // Marks the purchased skus, acknowledges or consumes them, and returns them.
    private fun processPurchases(purchases: List<Purchase>): List<String> {
        // Pending purchases are skipped until a later update shows them as PURCHASED.
        val done = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        done.forEach { purchase ->
            val token = purchase.purchaseToken
            // A purchase containing any auto-consume sku is consumed so it can be bought again;
            // any other is acknowledged once, as Play Billing requires for one-time purchases.
            if (purchase.products.any { autoConsumeSkus?.contains(it) == true }) {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { r, _ ->
                    Timber.d("Consumed: %s", r.debugMessage)
                }
            } else if (!purchase.isAcknowledged) {
                billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
                ) { Timber.d("Acknowledged: %s", it.debugMessage) }
            }
        }
        val skus = done.flatMap { it.products }
        // postValue works from any thread; a sku is only ever set to true here, never back to
        // false.
        skus.forEach { purchasedData(it).postValue(true) }
        return skus
    }

    companion object {
        @Volatile
        private var instance: BillingDataSource? = null

        // externalScope is not needed: the client calls back on the main thread.
        fun getInstance(
            context: Context,
            inappSkus: Array<String>,
            subscriptionSkus: Array<String>?,
            autoConsumeSkus: Array<String>?,
            externalScope: CoroutineScope?
        ): BillingDataSource = instance ?: synchronized(this) {
            // Double-checked locking on the @Volatile field: only the first call's arguments are
            // used, and later calls get that same instance whatever they pass.
            instance ?: BillingDataSource(context, inappSkus, subscriptionSkus, autoConsumeSkus)
                .also { instance = it }
        }
    }
}
