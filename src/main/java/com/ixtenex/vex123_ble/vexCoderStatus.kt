package com.ixtenex.vex123_ble

/**
 * Private constructor, so no code outside this class can create one directly.
 */
class vexCoderStatus private constructor(
        var Battery: UShort,
        var RobotConnectionState: UByte,
        var ProgramState: vexProgramState,
        var ProgramRunCount: UByte,
        var StatusCounter: UByte,
        var CardFailReadCount: UShort,
        var ButtonStatus: UByte,
        var Cards: UByteArray,
        var rawBtnVals: UShortArray,
        var DeviceFlags: UByte,
        var BatteryPercent: UByte
)
