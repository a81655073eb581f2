package com.ixtenex.vexRobotLink

enum class vexEndpoint
// User Read Endpoint
// Admin Read Endpoint
// User Write Endpoint
// Admin Write Endpoint
    (val info: Int) {
    // Each constant holds its raw endpoint value in info.
    userRead(0x10),
    adminRead(0x14),
    userWrite(0x12),
    adminWrite(0x18),
}
