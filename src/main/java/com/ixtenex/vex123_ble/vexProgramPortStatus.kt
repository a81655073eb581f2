package com.ixtenex.vex123_ble

/**
 * The status of one port of a GO custom bot; each device type adds its own fields.
 */
open class vexProgramPortStatus

/**
 * A port with no device on it.
 */
class vexProgramEmptyPortStatus : vexProgramPortStatus()
