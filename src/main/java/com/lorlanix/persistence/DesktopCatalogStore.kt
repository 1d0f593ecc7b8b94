/*
 * Mirrors ProductCatalogStore's catalog into StateFlows for the desktop UI. start loads the
 * catalog once, then asks for a server refresh. If that reports a change, start reloads and raises
 * catalogUpdated, which stays true until acknowledgeUpdate clears it. Both lists are set by the
 * same reload.
 */
package com.lorlanix.persistence

import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.ProductCatalogStore
import com.lorlanix.models.ProductType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** JVM-side state holder: the live catalog plus the auto-update toggle. */
object DesktopCatalogStore {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later start calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Raw values of the built-in product types. [products] lists only catalog
    // products whose id is not one of these; [allProducts] keeps everything.
    private val builtinIds: Set<String> = ProductType.entries.map { it.rawValue }.toSet()

    private val _products = MutableStateFlow<List<CatalogProduct>>(emptyList())
    val products: StateFlow<List<CatalogProduct>> = _products.asStateFlow()
    private val _allProducts = MutableStateFlow<List<CatalogProduct>>(emptyList())
    val allProducts: StateFlow<List<CatalogProduct>> = _allProducts.asStateFlow()
    private val _updated = MutableStateFlow(false)
    val catalogUpdated: StateFlow<Boolean> = _updated.asStateFlow()

    fun acknowledgeUpdate() { _updated.value = false }

    /**
     * allProducts is written before products, so a collector may briefly see the new full list
     * beside the old filtered one.
     */
    private suspend fun reload() {
        val all = ProductCatalogStore.products()
        _allProducts.value = all
        _products.value = all.filter { it.id !in builtinIds }
    }

    fun start() {
        scope.launch {
            reload()
            val updated = ProductCatalogStore.refreshFromServer()
            // The flag is raised only after the second reload, so anyone reacting to it reads the
            // refreshed lists.
            if (updated) { reload(); _updated.value = true }
        }
    }

    fun autoUpdateEnabled(): Boolean = ProductCatalogStore.autoUpdateEnabled()
    fun setAutoUpdateEnabled(enabled: Boolean) {
        ProductCatalogStore.setAutoUpdateEnabled(enabled)
        // Disabling cancels nothing already running, and each enable launches another
        // load-and-refresh.
        if (enabled) start()
    }
}
