/*
 * Two tab values, processors first and then status.
 */
package com.lorlanix.livemonitor

internal enum class MonitorTab {
    PROCESSORS,
    STATUS,
}
