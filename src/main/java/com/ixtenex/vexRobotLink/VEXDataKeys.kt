/*
 * Pairs each data key with the lowercase string stored as its entry.
 */
package com.ixtenex.vexRobotLink

enum class VEXDataKeys(val entry: String) {
    BRAIN_NAME("robotname"),
    TEAM_NAME("teamnumber")
}
