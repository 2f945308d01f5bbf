/*
 * Shares one BillingClient among callers: the first connection listener builds it and starts the
 * connection, and waiting listeners are told the outcome in onBillingSetupFinished. When no
 * listener is left and keepAlive is off, a destroy is posted on the handler for 2000 ms later. At
 * that point it runs only if the client is still idle. Any addConnectionListener call cancels a
 * pending destroy. Purchase updates go to the single purchaseHandler if it claims them, and
 * otherwise to every purchase listener.
 */
package com.obnenor.billing.google

import android.content.Context
import android.os.Handler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import timber.log.Timber
import java.util.LinkedList

class BillingConnector(private val context: Context) : BillingClientStateListener,
  PurchasesUpdatedListener {

  /**
   * The handler only ever receives delayed destroy tasks, so clearing all of its callbacks cancels
   * exactly the pending destroy.
   */
  private val handler = Handler()

  private var billingClient: BillingClient? = null
  private var connecting = false // true за время соединения с биллингом
  private var keepAlive = false // true, если нужно принудительно удержать соединение с биллингом

  private val purchaseListeners = LinkedList<PurchasesUpdatedListener>()
  private var connectionListeners =
    LinkedList<ConnectionCallback>() // для обозначения клиента, отключить его нельзя

  /**
   * When set and it claims an update, this handler gets it instead of purchaseListeners.
   */
  private var purchaseHandler: PurchaseResultHandler? = null

  /** Отменяет отсчет на уничтожение объекта */
  private fun cancelPendingDestroy() {
    handler.removeCallbacksAndMessages(null)
  }

  /** Уничтожает клиентский обект биллинга [billingClient] */
  private fun destroyClient() {
    Timber.d("BillingClient is destroyed")
    cancelPendingDestroy()
    // Listeners are cleared without being called back, so callers that must report something do it
    // before calling this.
    connectionListeners.clear()
    billingClient?.endConnection()
    billingClient = null
    // With client null and connecting false, the next addConnectionListener builds a brand new
    // client.
    connecting = false
  }

  /**
   * Если клиентский обект биллинга [billingClient] не используется, то инициализируем отсчет
   * времени до уничтожения.
   */
  private fun scheduleDestroyIfIdle(): Boolean {
    // Returns whether a destroy was scheduled; setKeepAlive logs when it was not.
    if (!keepAlive && connectionListeners.isEmpty()) {
      scheduleDestroy()
      return true
    }
    return false
  }

  /** Инициализация уничтожения клиентского обекта [billingClient] */
  private fun scheduleDestroy() {
    Timber.d("Destroy of BillingClient is scheduled")
    handler.postDelayed({
      // Checked again when the task fires because setKeepAlive(true) does not cancel the post. For
      // example: a remove at 0 ms, then keepAlive on at 1000 ms, means the task at 2000 ms finds
      // keepAlive true and keeps the client.
      if (isReadyToDestroy()) {
        destroyClient()
      }
    }, 2000L)
  }

  /** Проверка на готовое уничтожения объекта клиентского обекта [billingClient] */
  private fun isReadyToDestroy(): Boolean {
    return !keepAlive && billingClient != null && connectionListeners.isEmpty()
  }

  private fun connect() {
    // Set before the client exists so that listeners added during setup are not handed an unready
    // client.
    connecting = true
    billingClient = BillingClient.newBuilder(context)
      .setListener(this)
      .enablePendingPurchases()
      .build()
    billingClient?.startConnection(this)
  }

  fun addPurchasesListener(listener: PurchasesUpdatedListener) {
    purchaseListeners.add(listener)
  }

  fun addConnectionListener(listener: ConnectionCallback) {
    // Prevents a destroy scheduled by an earlier removal from ending the connection this listener
    // is about to use.
    cancelPendingDestroy()
    connectionListeners.add(listener)
    Timber.d("Connected user. Total: ${connectionListeners.size}")
    // With no client, one is built and the listener is called from onBillingSetupFinished. A ready
    // client calls onConnected at once. While a connection is in progress, nothing happens here
    // and the listener waits in the list for setup to finish.
    billingClient.let {
      if (it == null) {
        connect()
      } else if (!connecting) {
        listener.onConnected(it)
      }
    }
  }

  fun removeConnectionListener(listener: ConnectionCallback) {
    // Removes every entry equal to the listener into a new list. A destroy may be scheduled even
    // if the listener was never added.
    connectionListeners = LinkedList(connectionListeners.filter { it != listener })
    Timber.d("Disconnected user. Total: ${connectionListeners.size}")
    scheduleDestroyIfIdle()
  }

  fun setKeepAlive(enabled: Boolean) {
    keepAlive = enabled
    if (!keepAlive) {
      if (!scheduleDestroyIfIdle()) {
        Timber.d("Can't destroy. Waiting connected users(${connectionListeners.size})")
      }
    }
  }

  fun setPurchaseHandler(handler: PurchaseResultHandler?) {
    purchaseHandler = handler
  }

  override fun onBillingServiceDisconnected() {
    Timber.d("BillingClient connection is interrupted")
    // Each listener hears of the drop before destroyClient clears them; to reconnect, a caller
    // must register again.
    connectionListeners.forEach {
      it.onDisconnected()
    }
    destroyClient()
  }

  override fun onBillingSetupFinished(result: BillingResult) {
    connecting = false
    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
      Timber.d("BillingClient is connected")
      billingClient?.let {
        connectionListeners.forEach { l -> l.onConnected(it) }
      }
    } else {
      Timber.d("BillingClient connection is failed: ${result.responseCode}")
      // Each waiting listener gets the failing code, then the client is dropped so the next
      // registration retries from scratch.
      connectionListeners.forEach { it.onError(result.responseCode) }
      destroyClient()
    }
  }

  override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
    // A claimed update reaches only the handler; purchaseListeners never see it.
    if (purchaseHandler?.isPurchaseHandled(result.responseCode, list) == true) {
      purchaseHandler?.onPurchaseResult(result, list)
    } else {
      purchaseListeners.forEach { l ->
        l.onPurchasesUpdated(result, list)
      }
    }
  }


  interface ConnectionCallback {
    /** Биллинг готов к запросам */
    fun onConnected(client: BillingClient)

    /** Биллинг не подключился */
    fun onError(responseCode: Int)

    /** Биллинг отключился */
    fun onDisconnected()
  }

  /**
   * isPurchaseHandled decides the routing of each update; onPurchaseResult receives only the
   * updates it claimed.
   */
  interface PurchaseResultHandler {
    fun isPurchaseHandled(responseCode: Int, purchases: List<Purchase>?): Boolean
    fun onPurchaseResult(result: BillingResult, purchases: List<Purchase>?)
  }
}
