/*
 * Holds the new-product form's fields as raw text and exposes numeric views of them, recomputed on
 * every read.
 */
package com.lorlanix.ui.feedback

import com.lorlanix.ui.components.evalArithmeticExpr
import com.lorlanix.ui.components.evalArithmeticExprInt

/** Draft fields for the "enter new product specs" mode. */
internal data class ProductRequestDraft(
    val name: String = "",
    val manufacturer: String = "",
    val pixelsWide: String = "",
    val pixelsTall: String = "",
    val widthInput: String = "",
    val heightInput: String = "",
    val wattsPerPanel: String = "",
    val weightLbs: String = "",
    val maxNits: String = "",
) {
    /**
     * Each conversion tries a plain number parse first, then the shared expression evaluator, then
     * falls back to 0. For example, "1920" parses directly, while text the evaluator also rejects
     * gives 0.
     */
    val pixelsWideInt: Int get() = pixelsWide.toIntOrNull() ?: evalArithmeticExprInt(pixelsWide) ?: 0
    val pixelsTallInt: Int get() = pixelsTall.toIntOrNull() ?: evalArithmeticExprInt(pixelsTall) ?: 0
    val panelWidthMM: Double get() = widthInput.toDoubleOrNull() ?: evalArithmeticExpr(widthInput) ?: 0.0
    val panelHeightMM: Double get() = heightInput.toDoubleOrNull() ?: evalArithmeticExpr(heightInput) ?: 0.0
    val wattsPerPanelD: Double get() = wattsPerPanel.toDoubleOrNull() ?: evalArithmeticExpr(wattsPerPanel) ?: 0.0
    val weightLbsD: Double get() = weightLbs.toDoubleOrNull() ?: evalArithmeticExpr(weightLbs) ?: 0.0
    val maxNitsInt: Int get() = maxNits.toIntOrNull() ?: evalArithmeticExprInt(maxNits) ?: 0
}
