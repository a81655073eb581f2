/*
 * Collects one-byte command codes as UByte constants in a companion object, so callers can read
 * them without an instance. UByte keeps codes at 0x80 and above as 128–255 rather than negative
 * bytes. Codes are grouped in ranges by leading hex digit, with gaps between the groups.
 */
package com.ixtenex.vex123_ble

class ProgramConst {
    companion object {

        val PROG_CMD_NONE = 0x00.toUByte()
        val PROG_CMD_STOP = 0x01.toUByte()
        val PROG_CMD_STEP = 0x02.toUByte()
        val PROG_CMD_PLAY = 0x03.toUByte()
        val PROG_CMD_PAUSE = 0x04.toUByte()
        /**
         * 0x10 is also CMD_SET_SENSOR_MODE in SensorConst, so a code alone does not tell which
         * table it came from.
         */
        val PROG_CMD_ADD = 0x10.toUByte()
        val PROG_CMD_REMOVE = 0x11.toUByte()
        val PROG_CMD_REMOVE_ALL = 0x12.toUByte()
        val PROG_CMD_ADD_CARD_ID = 0x13.toUByte()

        val PROG_CMD_SET_CMD_DELAY = 0x1A.toUByte()
        val PROG_CMD_SET_IGNORE_CONN_DROP = 0x1B.toUByte()
        val PROG_CMD_SET_USER_SETTINGS = 0x1C.toUByte()
        val PROG_CMD_GET_USER_SETTINGS = 0x1D.toUByte()

        val PROG_CMD_EXE_SINGLE = 0x20.toUByte()
        val PROG_CMD_CLEAR_PORT_EVENTS = 0x21.toUByte()
        val PROG_CMD_RAW_PWM = 0x30.toUByte()
        val PROG_CMD_SET_BOT_NAME = 0x40.toUByte()
        val PROG_CMD_SET_BOT_CONFIG_PRESET = 0x50.toUByte()
        val PROG_CMD_SET_PORT_CONFIG = 0x51.toUByte()
        val PROG_CMD_SET_PROD_TEST_MODE = 0x52.toUByte()
        val PROG_CMD_LOCATE = 0x70.toUByte()
        val PROG_CMD_GET_CONN_INT = 0x90.toUByte()

        // vex coder program cmd
        val PROG_CMD_CODER_READ_CARDS = 0x60.toUByte()
        val PROG_CMD_CODER_RUN_LEDS = 0x61.toUByte()
        /**
         * The CODER_CMD_ names share the 0x60–0x69 range with the PROG_CMD_CODER_ names, and every
         * value in that range is distinct.
         */
        val CODER_CMD_CODER_READ_REG = 0x62.toUByte()
        val CODER_CMD_CODER_WRITE_REG = 0x63.toUByte()
        val PROG_CMD_CODER_SET_STATE = 0x64.toUByte()

        val CODER_CMD_SET_USER_SETTINGS = 0x65.toUByte()
        val CODER_CMD_GET_USER_SETTINGS = 0x66.toUByte()
        val CODER_CMD_SET_CARD_SET = 0x67.toUByte()
        val CODER_CMD_SET_LEDS = 0x68.toUByte()
        val CODER_CMD_CLEAR_PAIR = 0x69.toUByte()

        /**
         * These four are var, so any assignment changes the code every caller sees for the rest of
         * the process.
         */
        var PROG_CMD_SET_BUTTON_CMD: UByte = 0xA0.toUByte()
        var PROG_CMD_SET_CONTROLL_VALUES: UByte = 0xA1.toUByte()
        var PROG_CMD_SAVE_CONTROL_CONFIG_CMD: UByte = 0xA2.toUByte()
        var PROG_CMD_SET_STICK_MODE_CMD: UByte = 0xA3.toUByte()

    }
}
