package com.lorlanix.ui.feedback

/** Whether the product-request form is selecting from existing custom products or entering new specs. */
internal enum class ProductRequestMode(val label: String) {
    /**
     * label holds the text shown for each choice in the form.
     */
    FROM_CUSTOM("Select from my custom products"),
    NEW_SPEC("Enter product specs"),
}
