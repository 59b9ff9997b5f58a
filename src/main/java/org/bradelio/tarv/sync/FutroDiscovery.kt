/*
 * Finds a sync service on the local network over DNS-SD and publishes its resolved address as a
 * StateFlow. start registers a single discovery listener; each found service is resolved, and the
 * resolved host and port replace the endpoint, while a lost service clears it. The listener field
 * doubles as the "started" flag, and nsd keeps the manager so stop can unregister that same
 * listener.
 */
package org.bradelio.tarv.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "TARV/Discovery"
private const val SERVICE_TYPE = "_tarv-sync._tcp."

/**
 * Поиск сервиса синхронизации в LAN через mDNS (NsdManager). Найденный
 * адрес публикуется как [Endpoint] (host:port).
 */
object FutroDiscovery {
    data class Endpoint(val host: String, val port: Int)

    /**
     * Null until the first service resolves; if several services resolve, the last one to resolve
     * is the one published.
     */
    private val _endpoint = MutableStateFlow<Endpoint?>(null)
    val endpoint: StateFlow<Endpoint?> = _endpoint

    private var nsd: NsdManager? = null
    private var listener: NsdManager.DiscoveryListener? = null

    /** Старт (идемпотентно — повторный старт не плодит второй слушатель).
     *  Результат доступен как [endpoint] — обнулится, как только сервис
     *  пропадёт из сети.
     *
     *  [NsdManager.discoverServices] завёрнут в runCatching: при ошибке
     *  listener сбрасывается, чтобы следующий старт мог повторить попытку. */
    fun start(ctx: Context) {
        // A non-null listener means discovery is already running, so repeated calls return without
        // registering a second one.
        if (listener != null) return
        val nsdManager = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsd = nsdManager
        val l = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "discovery start failed: $errorCode")
                // Clearing the listener here lets a later start call retry discovery.
                listener = null
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                nsdManager.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
                        Log.w(TAG, "resolve failed: $errorCode")
                    }
                    override fun onServiceResolved(si: NsdServiceInfo) {
                        // A resolved service with no host address is not published.
                        val host = si.host?.hostAddress ?: return
                        Log.i(TAG, "найден: $host:${si.port}")
                        _endpoint.value = Endpoint(host, si.port)
                    }
                })
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // Clears the endpoint for any lost service, not only the one currently published.
                _endpoint.value = null
            }
        }
        listener = l
        runCatching {
            @Suppress("DEPRECATION")
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        }.onFailure {
            Log.w(TAG, "discoverServices: ${it.message}")
            listener = null
        }
    }

    fun stop() {
        val l = listener ?: return
        // The listener is cleared before stopping, so a later start registers a new one; errors
        // from stopping are swallowed.
        listener = null
        runCatching { nsd?.stopServiceDiscovery(l) }
    }
}
