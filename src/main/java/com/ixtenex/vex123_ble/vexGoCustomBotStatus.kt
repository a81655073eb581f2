/*
 * Custom bot status holds a turn rate and four ports, each starting empty.
 */
package com.ixtenex.vex123_ble

class vexGoCustomBotStatus : vexBotStatus() {

    var turnRate: Short = 0
    var ports: Array<vexProgramPortStatus> = Array<vexProgramPortStatus>(4) { vexProgramEmptyPortStatus() }
}
