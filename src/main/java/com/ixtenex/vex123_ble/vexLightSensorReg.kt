/*
 * Names the APDS9960 register addresses as unsigned bytes and can look up an entry from a raw
 * byte.
 */
package com.ixtenex.vex123_ble

enum class vexLightSensorReg(val rawValue: UByte) {
    APDS9960_ATIME(0x81u),
    APDS9960_WTIME(0x82u),
    APDS9960_CONFIG1(0x8Du),
    APDS9960_PPULSE(0x8Eu),
    APDS9960_CONTROL(0x8Fu),
    APDS9960_CONFIG2(0x90u),
    APDS9960_POFFSET_UR(0x9Du),
    APDS9960_POFFSET_DL(0x9Eu),
    APDS9960_CONFIG3(0x9Fu),
    APDS9960_GCONF1(0xA2u),
    APDS9960_GCONF2(0xA3u),
    APDS9960_GPULSE(0xA6u),
    APDS9960_GCONF3(0xAAu),
    APDS9960_GCONF4(0xABu);

    /**
     * invoke scans values() in declaration order and returns the first entry whose rawValue equals
     * the given byte.
     */
    companion object {
        // Unknown register values fall back to APDS9960_ATIME
        operator fun invoke(rawValue: UByte) = values().firstOrNull { it.rawValue == rawValue } ?: APDS9960_ATIME
    }

}
