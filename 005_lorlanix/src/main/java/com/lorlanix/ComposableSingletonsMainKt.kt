package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.lorlanix.livemonitor.LiveMonitorStore
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.ui.nav.NavTab
import java.awt.Desktop
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun readCanUndo(canUndo: State<Boolean>): Boolean = canUndo.value

private fun readInventories(inventories: State<List<ClientInventory>>): List<ClientInventory> = inventories.value

internal fun readActiveClientId(activeClientID: State<String?>): String? = activeClientID.value

private fun selectTabFromNav(tab: NavTab, selectedTab: MutableState<NavTab>) = selectTab(selectedTab, tab)

private fun selectTabFromToolbar(tab: NavTab, selectedTab: MutableState<NavTab>) = selectTab(selectedTab, tab)

