package com.rm.vcj.model

/**
 * What getDeviceInformation reports about the device to the page.
 */
data class DeviceInfo(val chromebook: Boolean = false)
