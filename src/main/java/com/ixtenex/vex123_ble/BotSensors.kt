package com.ixtenex.vex123_ble

/**
 * Lookup matches on rawValue, so every entry needs a distinct byte.
 */
enum class BotSensors(val rawValue: UByte) {
  Gyro(0x69u),
  Light(0x39u);

  companion object {
    // Unknown raw values fall back to Gyro
    operator fun invoke(rawValue: UByte): BotSensors =
      values().firstOrNull { it.rawValue == rawValue } ?: Gyro
  }
}
