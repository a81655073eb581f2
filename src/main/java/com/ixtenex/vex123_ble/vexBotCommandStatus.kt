/*
 * Holds the latest port command records; ports has five slots so processPortCommandStatus can
 * index ports 0 through 4 directly.
 */
package com.ixtenex.vex123_ble

class vexBotCommandStatus {
    var battery: Float                      = 0f
    var configPreset: vexRobotConfigPreset  = vexRobotConfigPreset.NO_CONFIG
    var ports: Array<vexPortCommandStatus>  = arrayOf(
        vexPortCommandStatus(),
        vexPortCommandStatus(),
        vexPortCommandStatus(),
        vexPortCommandStatus(),
        vexPortCommandStatus()
    )
}
