/*
 * Binds a fixed string to a callback so it runs without arguments.
 */
package com.lorlanix.ui.inventory

internal class PickItemAction(
    private val onPick: (String) -> Unit,
    private val n: String
) : () -> Unit {
    override fun invoke() = onPick(n)
}
