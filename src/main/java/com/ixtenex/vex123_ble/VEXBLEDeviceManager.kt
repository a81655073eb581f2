package com.ixtenex.vex123_ble

/**
 * Tag string shared within this file only.
 */
private const val PER_TAG = "Peripheral"
