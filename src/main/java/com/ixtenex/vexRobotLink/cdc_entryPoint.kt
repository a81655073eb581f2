package com.ixtenex.vexRobotLink

enum class cdc_entryPoint(val entry:UByte) {
    /**
     * Values run from 1 to 9 without gaps. Each CPU and controller entry has a _USB partner.
     */
    CDC_ENTRY_CPU0(1u),// CPU0 program file
    CDC_ENTRY_CPU1(2u),// CPU1 program file
    CDC_ENTRY_CPU0_USB(3u),
    CDC_ENTRY_CPU1_USB(4u),
    CDC_ENTRY_CNTR1(5u),// Controller Firmware
    CDC_ENTRY_CNTR2(6u),// Controller Firmware
    CDC_ENTRY_CNTR1_USB(7u),
    CDC_ENTRY_CNTR2_USB(8u),
    CDC_ENTRY_END(9u);
}
