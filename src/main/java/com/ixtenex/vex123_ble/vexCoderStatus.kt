package com.ixtenex.vex123_ble

/**
 * Built by the manager from a coder status notification.
 */
class vexCoderStatus(
        var battery: UShort,
        var robotConnectionState: UByte,
        var programState: vexProgramState,
        var programRunCount: UByte,
        var statusCounter: UByte,
        var cardFailReadCount: UShort,
        var buttonStatus: UByte,
        var cards: UByteArray,
        var rawBtnVals: UShortArray,
        var deviceFlags: UByte,
        var batteryPercent: UByte
)
