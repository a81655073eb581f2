/*
 * Names four firmware kinds by type byte, from Release 1 to Bootloader 4.
 */
package com.ixtenex.vex123_ble

enum class vexFirmwareType(val type: UByte) {
    Release(0x01u),
    Beta(0x02u),
    Development(0x03u),
    Bootloader(0x04u)
}
