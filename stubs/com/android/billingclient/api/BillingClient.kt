// Stand-in for the in-app billing library, which no registry here serves, and for the store's
// billing service behind it: only the members MainActivity calls. It connects at once and knows
// every product it is asked about, but nobody pays: a billing flow ends as cancelled and no purchase
// is held, unless a test calls completeNextBillingFlow(). Then the next flow buys its product; once
// acknowledged, the purchase is kept in the app's private preferences and queries return it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {

    private val store = context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE)
    private val unacknowledged = mutableMapOf<String, String>()

    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * This does nothing here, whereas the library's builder turns on support for pending
         * purchases.
         */
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(context, listener)
    }

    companion object {
        private var payNextFlow = false

        fun newBuilder(context: Context) = Builder(context)

        /** A test's own call: the next billing flow is paid for. */
        fun completeNextBillingFlow() {
            payNextFlow = true
        }
    }

    /**
     * Reports success at once, on the calling thread. The library instead binds to the store's
     * service asynchronously and may later call onBillingServiceDisconnected, which never happens
     * here.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Answers synchronously with details for every requested product, with no price or title,
     * whereas the library returns only products the store knows.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(
            BillingResult(BillingResponseCode.OK),
            params.productList.map { ProductDetails(it.productId, it.productType) })
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = store.all.filter { it.value == params.productType }
            .map { Purchase(listOf(it.key.substringAfter(':')), it.key, true) }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases)
    }

    /**
     * The library shows the store's purchase screen and reports the outcome later. This calls the
     * purchases listener before returning, ignores the activity and always returns OK.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList.first().productDetails
        if (payNextFlow) {
            payNextFlow = false
            val token = "${System.nanoTime()}:${product.productId}"
            unacknowledged[token] = product.productType
            listener?.onPurchasesUpdated(
                BillingResult(BillingResponseCode.OK), listOf(Purchase(listOf(product.productId), token, false)))
        } else {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val productType = unacknowledged.remove(params.purchaseToken)
        if (productType == null) {
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ERROR, "unknown purchase"))
        } else {
            store.edit().putString(params.purchaseToken, productType).apply()
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
        }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val products: List<String>, val purchaseToken: String, val isAcknowledged: Boolean) {
    /**
     * This is always PURCHASED here, whereas the library can also report a purchase as pending.
     */
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(val productId: String, val productType: String)

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder {
            private lateinit var productDetails: ProductDetails

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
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
