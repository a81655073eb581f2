/*
 * Groups one program status report: counter, mode, state, command count, active command, timings,
 * robot config preset and command delay. One nine-argument constructor sets them all, and they
 * stay mutable afterward.
 */
package com.ixtenex.vex123_ble

class vexProgramStatus {

    /**
     * Mode, state and preset come in as enums, so raw bytes must be decoded first, for example
     * with vexProgramMode.fromValue or vexRobotConfigPreset(raw).
     */
    constructor(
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
        this.programCounter = programCounter
        this.mode = mode
        this.state = state
        this.commandCount = commandCount
        this.activeCommand = activeCommand
        this.commandTime = commandTime
        this.commandTimeout = commandTimeout
        // Stored as configPreset, the one field whose name differs from its argument.
        this.configPreset = preset
        this.commandDelay = commandDelay
    }

    var programCounter: UByte
    var mode: vexProgramMode
    var state: vexProgramState
    var commandCount: UByte
    var activeCommand: UInt
    var commandTime: UInt
    var commandTimeout: UInt
    var configPreset: vexRobotConfigPreset
    var commandDelay: UShort
}
