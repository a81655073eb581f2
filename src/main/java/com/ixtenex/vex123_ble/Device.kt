/*
 * Collects the Bluetooth Low Energy identifiers for the device as constants in one companion
 * object: GATT service UUIDs, each followed by its characteristic UUIDs, plus a notification size
 * limit and a message-end marker. Nothing here holds state; values are built once when the
 * companion initializes and read as Device.Name without an instance.
 */
package com.ixtenex.vex123_ble

import java.util.UUID

class Device {
    /**
     * UUIDs are plain val, not const, because UUID.fromString runs at initialization; a malformed
     * literal would throw IllegalArgumentException there and make every member unreachable.
     */
    companion object
    {
        // 20 equals one notification's payload under the default ATT MTU of 23 bytes, minus the
        // 3-byte opcode and handle header.
        const val notifyMTU = 20

        // This service and its characteristics share one base and differ only in the last two
        // bytes, e.g. 13f5 versus 1306 for the admin pair.
        val V5DataService = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d5")

        val RXBrainAdminChar = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13f5")
        val TXBrainAdminChar = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1306")

        val RXBrainUserChar = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1326")
        val TXBrainUserChar = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1316")

        val RXBrainLockChar = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13e5")

        // VEX services share the suffix 9200-49a0-a353-6152c5930ec5; a service id ends in 911 and
        // its characteristics mostly count up from x920 with the same leading digit, so 6911 pairs
        // with 6920 to 6925.
        val VEXSensorService = UUID.fromString("6faa6911-9200-49a0-a353-6152c5930ec5")

        val VEXSensorStatusShortChar = UUID.fromString("6faa6920-9200-49a0-a353-6152c5930ec5")
        val VEXSensorGyroDetailsChar = UUID.fromString("6faa6921-9200-49a0-a353-6152c5930ec5")
        val VEXSensorGryoCMDChar = UUID.fromString("6faa6922-9200-49a0-a353-6152c5930ec5")
        val VEXSensorRegWriteChar = UUID.fromString("6faa6923-9200-49a0-a353-6152c5930ec5")
        val VEXSensorPortDetailsChar = UUID.fromString("6faa6925-9200-49a0-a353-6152c5930ec5")

        val VEXProgramService = UUID.fromString("6faa5911-9200-49a0-a353-6152c5930ec5")

        val VEXProgramCommandChar = UUID.fromString("6faa5920-9200-49a0-a353-6152c5930ec5")
        val VEXProgramStatusChar = UUID.fromString("6faa5921-9200-49a0-a353-6152c5930ec5")
        val VEXProgramBotStatusChar = UUID.fromString("6faa5922-9200-49a0-a353-6152c5930ec5")
        val VEXProgramBotConfigChar = UUID.fromString("6faa5923-9200-49a0-a353-6152c5930ec5")
        val VEXProgramSensorStatusChar = UUID.fromString("6faa5924-9200-49a0-a353-6152c5930ec5")
        val VEXProgramPortCmdStausChar = UUID.fromString("6faa5925-9200-49a0-a353-6152c5930ec5")

        val VEXRFTestService = UUID.fromString("6faa4911-9200-49a0-a353-6152c5930ec5")

        val VEXRFTestCmdChar = UUID.fromString("6faa4920-9200-49a0-a353-6152c5930ec5")

        val VEXCoderService = UUID.fromString("6faa7911-9200-49a0-a353-6152c5930ec5")

        val VEXCoderStatusChar = UUID.fromString("6faa7920-9200-49a0-a353-6152c5930ec5")
        val VEXCoderCommandChar = UUID.fromString("6faa7921-9200-49a0-a353-6152c5930ec5")

        val NewResetService = UUID.fromString("0113de02-7a5e-11e8-adc0-fa7ae01bbebc")

        val NewResetCharacteristic = UUID.fromString("0113e104-7a5e-11e8-adc0-fa7ae01bbebc")

        // Both OAD sets use short ids ffc0, ffc1, ffc2 and ffc5; V2 moves them onto the VEX base.
        val OADService = UUID.fromString("f000ffc0-0451-4000-b000-000000000000")
        val OADImgIDChar = UUID.fromString("f000ffc1-0451-4000-b000-000000000000")
        val OADImgBlockChar = UUID.fromString("f000ffc2-0451-4000-b000-000000000000")
        val OADImgCtrlChar = UUID.fromString("f000ffc5-0451-4000-b000-000000000000")

        val OADServiceV2 = UUID.fromString("6faaffc0-9200-49a0-a353-6152c5930ec5")
        val OADImgIDCharV2 = UUID.fromString("6faaffc1-9200-49a0-a353-6152c5930ec5")
        val OADImgBlockCharV2 = UUID.fromString("6faaffc2-9200-49a0-a353-6152c5930ec5")
        val OADImgCtrlCharV2 = UUID.fromString("6faaffc5-9200-49a0-a353-6152c5930ec5")

        val VEXDriverService = UUID.fromString("6faa2911-9200-49a0-a353-6152c5930ec5")

        // Driver characteristic ids skip the x920 numbering, so they cannot be inferred from the
        // service id.
        val VEXDriverBotStatChar = UUID.fromString("6faa5ec2-9200-49a0-a353-6152c5930ec5")
        val VEXDriverGyroStatChar = UUID.fromString("6faafbbb-9200-49a0-a353-6152c5930ec5")
        val VEXDriverShockStatChar = UUID.fromString("6faa5bb6-9200-49a0-a353-6152c5930ec5")
        val VEXDriverDPadChar = UUID.fromString("6faa8824-9200-49a0-a353-6152c5930ec5")
        val VEXDriverBotConfigChar = UUID.fromString("6faa635a-9200-49a0-a353-6152c5930ec5")
        val VEXDriverDeviceInfoChar = UUID.fromString("6faabb19-9200-49a0-a353-6152c5930ec5")

        // Standard
        val DevInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")

        // These use the Bluetooth SIG base; 180a is Device Information and 2a23 to 2a28 are its
        // system ID, model, serial, firmware, hardware and software characteristics.
        val DevInfoFirmwareChar = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        val DevInfoSoftwareChar = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
        val DevInfoSystemIDChar = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb")
        val DevInfoModelNumberChar = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
        val DevInfoSerialNumberChar = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
        val DevInfoHardwareRevChar = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")

        val DevInfoLogChar = UUID.fromString("00006a50-0000-1000-8000-00805f9b34fb")
        val DevInfoStatusChar = UUID.fromString("00006a51-0000-1000-8000-00805f9b34fb")

        // The only String constant; every other member except notifyMTU is a UUID.
        val EOM = "{{{EOM}}}" // End of Message
    }
}
