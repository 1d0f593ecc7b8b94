/*
 * Orders MXBackupPair values by ascending primaryPort.
 */
package com.lorlanix.ui.screen

import com.lorlanix.models.MXBackupPair

class MXBackupPairByPrimaryPort : Comparator<MXBackupPair> {
    /**
     * Equal ports return zero, so pairs sharing a port tie.
     */
    override fun compare(a: MXBackupPair, b: MXBackupPair): Int = compareValues(a.primaryPort, b.primaryPort)
}
