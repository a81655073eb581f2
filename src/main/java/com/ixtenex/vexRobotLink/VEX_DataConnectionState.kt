/*
 * Lists connection phases with byte codes. AdminConnected (4) and UserConnected (8) act as bit
 * flags whose OR gives BothConnected (12). Each check accepts its own side's state or
 * BothConnected.
 */
package com.ixtenex.vexRobotLink

enum class VEX_DataConnectionState(val state:UByte) {
    Off(0u),
    Scanning(1u),
    Connecting(2u),
    AdminConnected(4u),
    UserConnected(8u),
    BothConnected(12u);

    fun isAdminConnected(): Boolean{
        return when(this) {
            AdminConnected -> true
            BothConnected -> true
            else -> false
        }
    }
    fun isUserConnected(): Boolean{
        return when(this) {
            UserConnected -> true
            BothConnected -> true
            else -> false
        }
    }
}
