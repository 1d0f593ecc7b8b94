package com.lorlanix.ui.products

import com.lorlanix.models.ProductType

/** Product selection state. */
private sealed class ProductSel {
    data class BuiltIn(val type: ProductType) : ProductSel()
    /**
     * Custom and Catalog both hold a String id; only the variant tells them apart.
     */
    data class Custom(val id: String) : ProductSel()
    data class Catalog(val id: String) : ProductSel()
    object None : ProductSel()
}
