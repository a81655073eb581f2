package com.ixtenex.vexRobotLink

// USB vendor and product IDs of the device.
enum class vexUSBProduct
(val info: Int) {
    // Both IDs are Ints in info, and a USB match needs both values.
    vendorID(0x2828),
    productID(0x0501)
}
