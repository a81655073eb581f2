/*
 * Fixed BLE identifiers: one data service UUID plus admin, user and lock characteristic UUIDs. All
 * of these share one base and differ only in their last four hex digits. A notification size limit
 * and two restore identifier strings complete the set.
 */
package com.ixtenex.vexRobotLink

import java.util.UUID

object Device {
    /// <summary>
    /// Limit for notifications.
    /// </summary>
    const val notifyMTU: Int = 20

    const val centralRestoreIdentifier = "io.cloudcity.BLEConnect.CentralManager"

    const val peripheralRestoreIdentifier = "io.cloudcity.BLEConnect.PeripheralManager"

    //DATA SERVICE
    val VEXDataService: UUID = UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB13D5")

    /*#Admin Service*/
    val RXBrainAdminChar: UUID =
        UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB13F5")//brain 2 app
    val TXBrainAdminChar: UUID =
        UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB1306")//app 2 brain


    //USER CHARACTERISTICS
    val RXBrainUserChar: UUID =
        UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB1326")
    val TXBrainUserChar: UUID =
        UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB1316")

    //LOCK CHARACTERISTIC
    val RXBrainLockChar: UUID =
        UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB13E5")
}
