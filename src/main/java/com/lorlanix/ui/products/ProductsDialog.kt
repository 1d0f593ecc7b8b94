/*
 * Shows the built-in, catalog and custom products in one dialog: a list on the left, and on the
 * right either the selected product's specs or a form for a new custom product. The selection is a
 * ProductSel value that names a group and an id, and it is turned into a CatalogProduct on every
 * recomposition by looking it up in the current list for that group. Built-in and catalog products
 * come from flows in DesktopCatalogStore. Custom products come from ProductLibrary, which is
 * loaded once and loaded again after each add. NewCustomProductForm checks its text fields as
 * arithmetic expressions, and it builds and hands back a CustomProduct only when every value
 * passes.
 */
package com.lorlanix.ui.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProductLibrary
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopCatalogStore
import com.lorlanix.ui.GlassAlertDialog
import com.lorlanix.ui.components.FixedOutlinedTextField
import com.lorlanix.ui.components.evalArithmeticExpr

/** Product selection state. */
private sealed class ProductSel {
    /**
     * Built-in products are identified by their ProductType, and their rawValue is matched against
     * catalog ids.
     */
    data class BuiltIn(val type: ProductType) : ProductSel()
    /**
     * Custom and Catalog both hold a String id; only the variant tells them apart.
     */
    data class Custom(val id: String) : ProductSel()
    data class Catalog(val id: String) : ProductSel()
    /**
     * With nothing selected, the right pane shows a prompt.
     */
    object None : ProductSel()
}

/**
 * Edit › Products: the built-in, catalog and custom products with their specs; a new custom
 * product can be added to the library. [store] gets the product when a screen uses it.
 */
@Composable
fun ProductsDialog(store: ProjectStore, onDismiss: () -> Unit) {
    // Both flows are collected as state, so the dialog recomposes whenever the catalog store
    // publishes new lists.
    val all by DesktopCatalogStore.allProducts.collectAsState()
    val catalog by DesktopCatalogStore.products.collectAsState()
    // The library is read once here and only read again after this dialog adds a product.
    var library by remember { mutableStateOf(ProductLibrary.load()) }
    var sel by remember { mutableStateOf<ProductSel>(ProductSel.None) }
    var adding by remember { mutableStateOf(false) }
    // A product counts as built-in when its id equals the rawValue of some ProductType.
    val builtIns = all.filter { p -> ProductType.entries.any { it.rawValue == p.id } }
    // The selection is resolved again on every recomposition. If the chosen product is no longer
    // in its list, selected becomes null and the prompt appears.
    val selected: CatalogProduct? = when (val s = sel) {
        is ProductSel.BuiltIn -> builtIns.firstOrNull { it.id == s.type.rawValue }
        is ProductSel.Catalog -> catalog.firstOrNull { it.id == s.id }
        is ProductSel.Custom -> library.firstOrNull { it.id.toString() == s.id }?.spec
        ProductSel.None -> null
    }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Products") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.width(300.dp).heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                    Heading("Built-in")
                    // The data-class equality of BuiltIn means a row is highlighted exactly when
                    // its ProductType equals the selected one.
                    builtIns.forEach { p -> ProductRow(p.displayName, sel == ProductSel.BuiltIn(ProductType.of(p.id))) { sel = ProductSel.BuiltIn(ProductType.of(p.id)) } }
                    Heading("Catalog")
                    catalog.forEach { p -> ProductRow(p.displayName, sel == ProductSel.Catalog(p.id)) { sel = ProductSel.Catalog(p.id) } }
                    Heading("Custom")
                    if (library.isEmpty()) Text("None yet", style = MaterialTheme.typography.labelSmall)
                    library.forEach { p -> ProductRow(p.displayName, sel == ProductSel.Custom(p.id.toString())) { sel = ProductSel.Custom(p.id.toString()) } }
                }
                Column(Modifier.width(320.dp).heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // While the form is open it takes the right pane, whatever product is
                    // selected.
                    if (adding) {
                        NewCustomProductForm(onCancel = { adding = false }) { p ->
                            ProductLibrary.add(listOf(p))
                            library = ProductLibrary.load()
                            sel = ProductSel.Custom((library.firstOrNull { it.displayName == p.displayName } ?: p).id.toString())
                            adding = false
                        }
                    } else if (selected != null) {
                        ProductSpec(selected)
                    } else {
                        Text("Choose a product to see its specs.")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = { if (!adding) TextButton(onClick = { adding = true }, Modifier.testTag("new-custom-product")) { Text("New Custom Product…") } },
    )
}

@Composable
private fun Heading(text: String) {
    // These are section labels for the Built-in, Catalog and Custom groups in the left list.
    Text(text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
}

@Composable
private fun ProductRow(name: String, selected: Boolean, onClick: () -> Unit) {
    // The selected row is drawn bold in the primary colour; other rows use the default colour.
    Text(
        name,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(4.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

@Composable
private fun ProductSpec(p: CatalogProduct) {
    Text(p.displayName, style = MaterialTheme.typography.titleSmall)
    // A positive pixel width marks an LED panel; anything else is shown as a projection surface.
    if (p.pixelsWide > 0) {
        Text("${p.pixelsWide} × ${p.pixelsTall} px per panel")
        // Pitch is the panel width divided by its pixel count: 500 mm across 192 px gives "pitch
        // 2.60 mm".
        Text("%.0f × %.0f mm, pitch %.2f mm".format(p.panelWidthMM, p.panelHeightMM, p.panelWidthMM / p.pixelsWide))
        Text("%.1f lbs, %.0f W max".format(p.weightLbs, p.maxWatts))
        if (p.halfHeight) Text("Half-height panels")
        if (p.fixtures) Text("Corner and triangle fixtures")
        if (p.maxCurveDeg > 0) Text("Curves up to %.0f° per seam".format(p.maxCurveDeg))
    } else {
        Text("Projection surface")
    }
}

/** The fields of a new custom product; Add is enabled once every number is valid. */
@Composable
private fun NewCustomProductForm(onCancel: () -> Unit, onAdd: (CustomProduct) -> Unit) {
    var name by remember { mutableStateOf("") }
    // The labels act as map keys for the lookups in v, as the field order on screen and as part of
    // the test tags, so renaming a label here means changing those lookups too.
    val fields = remember { listOf("Pixels wide", "Pixels tall", "Width mm", "Height mm", "Weight lbs", "Max watts", "Max nits", "Max curve °").associateWith { mutableStateOf("") } }
    var halfHeight by remember { mutableStateOf(false) }
    FixedOutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.testTag("custom-name"))
    fields.forEach { (label, state) ->
        FixedOutlinedTextField(state.value, { state.value = it }, label = { Text(label) },
            isError = state.value.isNotEmpty() && evalArithmeticExpr(state.value) == null,
            modifier = Modifier.testTag("custom-$label"))
    }
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(halfHeight, { halfHeight = it }); Text("Half-height panels") }
    // A blank field counts as "0", so optional values such as Max nits may be left empty. Text
    // that fails to evaluate maps to null.
    val v = fields.mapValues { (_, s) -> evalArithmeticExpr(s.value.ifBlank { "0" }) }
    // The name must not be blank, every value must parse to a non-negative number, and both pixel
    // counts and both dimensions must be above zero; for example "0" in Pixels wide keeps Add
    // disabled.
    val ok = name.isNotBlank() && v.values.all { it != null && it >= 0 } && (v["Pixels wide"] ?: 0.0) > 0 &&
        (v["Pixels tall"] ?: 0.0) > 0 && (v["Width mm"] ?: 0.0) > 0 && (v["Height mm"] ?: 0.0) > 0
    Row {
        // The !! calls depend on the button being enabled only when ok holds, which means every
        // value in v is non-null.
        Button(enabled = ok, onClick = {
            onAdd(CustomProduct(spec = CatalogProduct(
                id = "custom:" + name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-"),
                displayName = name.trim(),
                pixelsWide = v["Pixels wide"]!!.toInt(), pixelsTall = v["Pixels tall"]!!.toInt(),
                panelWidthMM = v["Width mm"]!!, panelHeightMM = v["Height mm"]!!,
                weightLbs = v["Weight lbs"]!!, maxWatts = v["Max watts"]!!,
                halfHeight = halfHeight, maxCurveDeg = v["Max curve °"]!!, maxNits = v["Max nits"]!!.toInt(),
            )))
        }, modifier = Modifier.testTag("add-custom")) { Text("Add") }
        // Cancel only closes the form; nothing is added.
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
}
