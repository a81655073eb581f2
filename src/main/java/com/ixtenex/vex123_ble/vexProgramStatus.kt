package com.ixtenex.vex123_ble

class vexProgramStatus {

    /**
     * Arguments follow the field order below; mode and state arrive as enums, not raw bytes.
     */
    private constructor(
        programCounter: UByte,
        mode: vexProgramMode,
        state: vexProgramState,
        commandCount: UByte,
        activeCommand: UInt,
        commandTime: UInt,
        commandTimeout: UInt,
        preset: vexRobotConfigPreset,
        commandDelay: UShort
    ) {
        this.ProgramCounter = programCounter
        this.Mode = mode
        this.State = state
        this.CommandCount = commandCount
        this.ActiveCommand = activeCommand
        this.CommandTime = commandTime
        this.CommandTimeout = commandTimeout
        // Stored as ConfigPreset, the one field whose name differs from its argument.
        this.ConfigPreset = preset
        this.CommandDelay = commandDelay
    }

    var ProgramCounter: UByte
    var Mode: vexProgramMode
    var State: vexProgramState
    var CommandCount: UByte
    var ActiveCommand: UInt
    var CommandTime: UInt
    var CommandTimeout: UInt
    var ConfigPreset: vexRobotConfigPreset
    var CommandDelay: UShort
}
