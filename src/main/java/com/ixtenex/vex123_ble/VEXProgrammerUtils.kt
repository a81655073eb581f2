/*
 * Converts robot script lines into packed 32-bit command words and turns some of those words back
 * into readable text. scriptLineToCommand splits a line on spaces and matches its upper-cased
 * first token against fixed keywords. It puts the matching ProgramCommands opcode in the low byte
 * and shifts the parsed arguments into bytes 1 to 3. byteCommandToString reads the low byte back
 * and formats the argument fields for five opcodes. Both functions live in the companion object
 * and keep no state, so callers may use them in any order, while CoderCards and CoderCardsClass
 * pair card codes with display labels.
 */
package com.ixtenex.vex123_ble

import android.util.Log
import java.util.Locale

/**
 * An instance holds only the private card map; callers reach both conversion functions through the
 * companion, as in VEXProgrammerUtils.scriptLineToCommand(line).
 */
class VEXProgrammerUtils {
    /**
     * Maps each card code to its label, one entry per card; the pairs are the same as the
     * one-entry maps in CoderCardsClass.
     */
    private val CoderCards = hashMapOf<Int,String> (
        0xd3 to "Turn Random",
        0x97 to "Drive Until Line",
        0xad to "Go To Start",
        0x8c to "When Start 123",
        0xc9 to "Play Random",
        0xe3 to "Play Crash",
        0xc1 to "Play Honnk",
        0xd1 to "Play Doorbell",
        0x93 to "Wait 1 Second",
        0xb3 to "Wait 2 Seconds",
        0xf3 to "Wait 4 Seconds",
        0x9d to "Act Happy",
        0x83 to "Act Crazy",
        0x9b to "Act Sad",
        0x9f to "End If",
        0xa3 to "If Object",
        0xEB to "If No Object",
        0xa9 to "If Red Object",
        0x85 to "If Green Object",
        0x87 to "If Blue Object",
        0x8d to "Else",
        0xa5 to "If Button Right",
        0x8f to "If Button Left",
        0xb1 to "If Button Up",
        0xe1 to "If Button Sound",
        0xa7 to "If Bright",
        0xe9 to "If Dark",
        0xf1 to "If Crash",
        0x91 to "Glow Purple",
        0xa1 to "Glow Green",
        0xc3 to "Glow Blue",
        0x95 to "Glow Off",
        0x89 to "Stop",
        0x81 to "Drive 1",
        0x8b to "Drive 2",
        0x99 to "Drive 4",
        0xb9 to "Drive Until Object",
        0xab to "Drive Until Crash",
        0xbb to "Turn Right",
        0xDB to "Turn Left",
        0xaf to "Turn Around",
    )

    companion object {
        // Log tag for the Log.d calls in scriptLineToCommand.
        val TAG = "VEXProgrammerUtils"
        // Picks a format from the opcode in the low byte and pulls fields out with
        // mask-then-shift. Kotlin infix calls bind left to right, so "cmd and 0xFFFF00u shr 8"
        // means (cmd and 0xFFFF00u) shr 8. Only five opcodes have a format here; every other word
        // gets "Unknown".
        fun byteCommandToString(cmd: UInt) : String {
            // The opcode is the low byte only; the upper three bytes hold arguments and do not
            // take part in choosing the branch.
            val byte_cmd = ((cmd and 0xFFu).toUByte())
            // This tests the whole word, not just the low byte, so only 0x000000FF, which is what
            // NONE produces, prints "No Command". A word with 0xFF in the low byte and nonzero
            // arguments falls through to "Unknown".
            if (cmd == ProgramCommands.CMD_NO_COMMAND.toUInt()) {
                return "No Command"
            } else if (byte_cmd == ProgramCommands.CMD_FWD_FOR) {
                // Bytes 1 and 2 are read back as a signed 16-bit distance, and the top byte as the
                // speed. Example: DRIVE_FOR -100 50 encodes as 0x32FF9C02; 0xFF9C as a Short is
                // -100, giving "Drive For -100 mm, 50 mmps".
                return "Drive For ${(cmd and 0xFFFF00u shr 8).toShort()} mm, ${cmd and 0xFF000000u shr 24} mmps"
            } else if (byte_cmd == ProgramCommands.CMD_TURN_FOR) {
                // The speed shown is twice the stored top byte. Example: TURN_FOR 90 40 encodes as
                // 0x28005A12, which prints "Turn For 90 degs, 80 mmps".
                return "Turn For ${(cmd and 0xFFFF00u shr 8).toShort()} degs, ${(cmd and 0xFF000000u shr 24).toShort()*2} mmps"
            } else if (byte_cmd == ProgramCommands.CMD_SOUND) {
                // The three fields are the top byte, byte 2 and byte 1. The PLAY_* keywords write
                // their selector (1, 2 or 3) into the top byte and their argument into byte 2;
                // PLAY_TONE puts its tone in byte 1 and its second argument in byte 2.
                return "Play Sound: Tone: ${cmd and 0xFF000000u shr 24} MIDI: ${cmd and 0xFF0000u shr 16} Voice: ${cmd and 0xFF00u shr 8}"
            } else if (byte_cmd == ProgramCommands.CMD_LED_COLOR) {
                return "LED Color: Red: ${cmd and 0xFF000000u shr 24} Green: ${cmd and 0xFF0000u shr 16} Blue: ${cmd and 0xFF00u shr 8}"
            } else if (byte_cmd == ProgramCommands.CMD_DELAY) {
                // The delay takes all 24 bits above the opcode. Example: WAIT 1000 gives
                // 0x0003E861, and (0x0003E861 and 0xFFFFFF00) shr 8 = 1000.
                return "Delay: ${cmd and 0xFFFFFF00u shr 8} (ms)"
            } else {
                // Covers GOTO, the SPIN family and the other opcodes without a format here, and
                // also the 0 that scriptLineToCommand returns for unmatched or incomplete lines.
                return "Unknown"
            }
        }

        // Packs a script line into a command word: opcode in the low byte, arguments in the higher bytes.
        fun scriptLineToCommand(script: String) : UInt {
            // Built as a signed Int and reinterpreted as UInt on return. It stays 0 when the
            // keyword is unknown or a case finds too few tokens, so such lines come back as 0u
            // rather than failing.
            var cmd = 0
            // This splits on single space characters only. Two spaces in a row produce an empty
            // token, which the numeric parsers below reject. A leading space makes the keyword
            // empty, so nothing matches, and tabs are not separators. Tokens beyond the ones a
            // case reads are ignored.
            val temp = script.split(" ")
            Log.d(TAG, temp.toString())
            // Locale.ROOT keeps keyword matching independent of the device locale. Arguments are
            // parsed with Kotlin's String.toUByte/toShort/toUShort/toUInt/toInt, which throw
            // NumberFormatException on non-numeric or out-of-range text. That exception is not
            // caught here, so it propagates to the caller.
            when (temp[0].uppercase(Locale.ROOT).trim(' ')) {

                "GOTO" -> {
                    var line_num = 0
                    if (temp.size > 1 && temp[1] != "") {
                        // toUByte limits the target to 0..255; the toByte/and(0xFF) round trip
                        // leaves it unchanged. Example: "GOTO 12" gives 0x00000C90.
                        line_num = temp[1].toUByte().toByte().toInt()
                    }
                    cmd = ProgramCommands.CMD_GOTO.toInt() +
                            (line_num.and(0xFF) shl 8)
                }

                "END" -> {
                    // Takes no arguments; the word is the bare opcode 0x91.
                    cmd = ProgramCommands.CMD_END.toInt()
                }

                "ARM_STOP_ROTATE" -> {
                    // Gives the same word as STOP_MOTOR 0 n: byte 1 is fixed at 0 and the optional
                    // 0..255 argument goes into byte 2, defaulting to 0.
                    var line_num = 0
                    if (temp.size > 1) {
                        line_num = temp[1].toUByte().toInt()
                    }
                    cmd = ProgramCommands.CMD_P_STOP.toInt() +
                            (0 shl 8) +
                            (line_num.and(0xFF) shl 16)
                }

                "ARM_ROTATE_TO" -> {
                    // Gives the same word as SPIN_TO with a first argument of 0. The signed 16-bit
                    // argument fills bytes 2 and 3, so "ARM_ROTATE_TO -90" gives 0xFFA60073.
                    // Without an argument the result is 0.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SPIN_TO.toInt() +
                                (0 shl 8) +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }

                "ARM_ROTATE_FOR" -> {
                    // Same layout as ARM_ROTATE_TO with the SPIN_FOR opcode; it matches SPIN_FOR 0
                    // x.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SPIN_FOR.toInt() +
                                (0 shl 8) +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }

                "ARM_ROTATE" -> {
                    // Same layout with the SPIN opcode; it matches SPIN 0 x.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SPIN.toInt() +
                                (0 shl 8) +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }

                "ARM_ROTATE_TO_A" -> {
                    // Same layout with the SPIN_TO_A opcode; it matches SPIN_TO_A 0 x.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SPIN_TO_A.toInt() +
                                (0 shl 8) +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "SET_ARM_ROTATION" -> {
                    // The position is a Short, so shl 16 fills exactly the upper 16 bits even when
                    // it is negative: -2 gives 0xFFFE007A. The argument is optional and defaults
                    // to 0.
                    var position = 0
                    if (temp.size > 1) {
                        position = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_P_SET_POS.toInt() +
                            (0 shl 8) +
                            (position shl 16)
                }
                "SET_ARM_ROTATE_VEL" -> {
                    // Matches SET_MOTOR_VEL 0 v; the Short velocity lands in bytes 2 and 3.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SET_VEL.toInt() +
                                (0 shl 8) +
                                (temp[1].toShort().toInt().shl(16))
                    }
                }
                "ARM_TILT_TO" -> {
                    // The tilt keywords reuse the SPIN opcodes with byte 1 fixed at 3. ARM_TILT_TO
                    // x therefore equals SPIN_TO 3 x, and the same holds for ARM_TILT_FOR and
                    // ARM_TILT below.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SPIN_TO.toInt() +
                                (3 shl 8) +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "ARM_TILT_FOR" -> {
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SPIN_FOR.toInt() +
                                (3 shl 8) +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "ARM_TILT" -> {
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SPIN.toInt() +
                                (3 shl 8) +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "SET_MOTOR_BRAKE" -> {
                    // Needs both arguments: byte 1 takes 0..255 and the upper half takes a signed
                    // 16-bit value. With fewer tokens the result is 0.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_SET_BRAKE.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toShort().toInt().shl(16))
                    }
                }
                "SET_ARM_TILT" -> {
                    // Same as SET_ARM_ROTATION but with byte 1 set to 3; the optional position
                    // defaults to 0.
                    var position = 0
                    if (temp.size > 1) {
                        position = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_P_SET_POS.toInt() +
                            (3 shl 8) +
                            (position shl 16)
                }
                "SET_ARM_TILT_VEL" -> {
                    // Matches SET_MOTOR_VEL 3 v.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_P_SET_VEL.toInt() +
                                (3 shl 8) +
                                (temp[1].toShort().toInt().shl(16))
                    }
                }
                "ARM_STOP_TILT" -> {
                    // Matches STOP_MOTOR 3 n, with the optional byte-2 value defaulting to 0.
                    var line_num = 0
                    if (temp.size > 1) {
                        line_num = temp[1].toUByte().toInt()
                    }
                    cmd = ProgramCommands.CMD_P_STOP.toInt() +
                            (3 shl 8) +
                            (line_num.and(0xFF) shl 16)
                }
                "SET_I_LIMIT" -> {
                    // Byte 1 is required; the 0..65535 limit is optional and defaults to 0.
                    // Example: "SET_I_LIMIT 2 500" gives 0x01F4027C.
                    if (temp.size >= 2) {
                        var limit = 0
                        if (temp.size > 2) {
                            limit = temp[2].toUShort().toInt()
                        }
                        cmd = ProgramCommands.CMD_P_SET_I_LIMIT.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (limit.and(0xFFFF) shl 16)
                    }
                }
                "SET_MOTOR_TIMEOUT" -> {
                    // Needs three tokens, otherwise the result is 0. The 0..65535 timeout goes
                    // into the upper half and the byte-1 argument into byte 1.
                    var timeout = 0
                    if (temp.size >= 3) {
                        if (temp.size > 2) {
                            timeout = temp[2].toUShort().toInt()
                        }
                        cmd = ProgramCommands.CMD_P_SET_TIMEOUT.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (timeout.and(0xFFFF) shl 16)
                    }
                }
                "SET_MOTOR_STALL_TIMEOUT" -> {
                    // Same layout and token rule as SET_MOTOR_TIMEOUT, with the stall-timeout
                    // opcode.
                    var timeout = 0
                    if (temp.size >= 3) {
                        if (temp.size > 2) {
                            timeout = temp[2].toUShort().toInt()
                        }
                        cmd = ProgramCommands.CMD_P_SET_STALL_TO.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (timeout.and(0xFFFF) shl 16)
                    }
                }
                "MAG_SET_POWER" -> {
                    // Two one-byte arguments, each 0..255, go into bytes 1 and 2; the top byte
                    // stays 0.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_MAG_SET_POWER.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toUByte().toByte().toInt().and(0xFF) shl 16)
                    }
                }
                "MAG_DROP" -> {
                    // The second argument accepts 0..65535 and fills bytes 2 and 3 unsigned; the
                    // toShort/and(0xFFFF) steps keep the same bits.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_DROP.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toUShort().toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "MAG_BOOST" -> {
                    // Same layout as MAG_DROP with the boost opcode.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_BOOST.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toUShort().toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "MAG_HOLD" -> {
                    // The second argument is a signed byte, -128..127, shifted without a mask. A
                    // non-negative value sits in byte 2, but a negative one also sets byte 3: -1
                    // adds 0xFFFF0000.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_HOLD.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toByte().toInt().shl(16))
                    }
                }
                "SET_SWITCH_LED" -> {
                    // Byte 1 takes 0..255 and the upper half takes a signed 16-bit value.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_SET_LED.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toShort().toInt().shl(16))
                    }
                }
                "STOP_MOTOR" -> {
                    // The first argument (0..255) goes into byte 1; the second is optional,
                    // 0..255, defaulting to 0, and goes into byte 2.
                    if (temp.size >= 2) {
                        var line_num = 0
                        if (temp.size > 2) {
                            line_num = temp[2].toUByte().toInt()
                        }
                        cmd = ProgramCommands.CMD_P_STOP.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (line_num.and(0xFF) shl 16)
                    }
                }
                "SET_MOTOR_POS" -> {
                    // The position is parsed as a full Int, but shl 16 keeps only its low 16 bits.
                    // So 70000 (0x11170) is stored as 0x1170, which is 4464.
                    if (temp.size >= 2) {
                        var position = 0
                        if (temp.size > 2) {
                            position = temp[2].toInt()
                        }
                        cmd = ProgramCommands.CMD_P_SET_POS.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (position shl 16)
                    }
                }
                "SET_MOTOR_VEL" -> {
                    // Needs both arguments; byte 1 takes 0..255 and the signed 16-bit velocity
                    // fills the upper half.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_SET_VEL.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toShort().toInt().shl(16))
                    }
                }
                "SPIN_TO_A" -> {
                    // In the four SPIN keywords, byte 1 takes the first argument (0..255). The
                    // second is a signed 16-bit value masked into bytes 2 and 3. Example:
                    // "SPIN_FOR 1 360" gives 0x01680172.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_SPIN_TO_A.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "SPIN_TO" -> {
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_SPIN_TO.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "SPIN_FOR" -> {
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_SPIN_FOR.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "SPIN" -> {
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_P_SPIN.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toShort().toInt().and(0xFFFF) shl 16)
                    }
                }
                "DRIVE_UNTIL" -> {
                    // The first argument goes into byte 1. The optional signed 16-bit limit fills
                    // the upper half and defaults to 0.
                    if (temp.size >= 2) {
                        var limit = 0
                        if (temp.size > 2) {
                            limit = temp[2].toShort().toInt()
                        }
                        cmd = ProgramCommands.CMD_FWD_UNTIL.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (limit shl 16)
                    }
                }
                "TURN_UNTIL" -> {
                    // Same layout as DRIVE_UNTIL with the turn-until opcode.
                    if (temp.size >= 2) {
                        var limit = 0
                        if (temp.size > 2) {
                            limit = temp[2].toShort().toInt()
                        }
                        cmd = ProgramCommands.CMD_TURN_UNTIL.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (limit shl 16)
                    }
                }
                "WAIT_UNTIL" -> {
                    // One 0..255 argument in byte 1; bytes 2 and 3 stay 0.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_WAIT_UNTIL.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "DRIVE_FOR" -> {
                    // The distance is parsed as a Long and cut to its low 16 bits, so oversized
                    // input wraps instead of throwing: 70000 becomes 4464. The speed is optional
                    // and defaults to 0. toUShort rejects a negative speed with
                    // NumberFormatException.
                    if (temp.size >= 2) {
                        var speed = 0
                        if (temp.size > 2) {
                            val temp_speed = temp[2].toUShort().toShort().toInt()
                            // This is compared as unsigned, so any speed from 101 to 65535 is
                            // stored as 100.
                            if (temp_speed.toUShort().compareTo(100u) > 0) {
                                speed = 100
                            } else if (temp_speed.toUShort().compareTo(0u) < 0) {
                                speed = 0
                            } else {
                                speed = temp_speed
                            }
                        }
                        // The distance fills bytes 1 and 2 and the speed the top byte. Example:
                        // "DRIVE_FOR 300 50" gives 0x32012C02, which byteCommandToString shows as
                        // "Drive For 300 mm, 50 mmps".
                        cmd = ProgramCommands.CMD_FWD_FOR.toInt() +
                                (temp[1].toLong().toShort().toInt().and(0xFFFF) shl 8) +
                                (speed.and(0xFF) shl 24)
                    }

                }
                "TURN_FOR" -> {
                    // Same parsing as DRIVE_FOR: the angle is cut to 16 bits and a speed over 100
                    // becomes 100.
                    if (temp.size >= 2) {
                        var speed = 0
                        if (temp.size > 2) {
                            val temp_speed = temp[2].toUShort().toShort().toInt()
                            if (temp_speed.toUShort().compareTo(100u) > 0) {
                                speed = 100
                            } else {
                                speed = temp_speed
                            }
                        }
                        cmd = ProgramCommands.CMD_TURN_FOR.toInt() +
                                (temp[1].toLong().toShort().toInt().and(0xFFFF) shl 8) +
                                (speed.and(0xFF) shl 24)
                    }
                }
                "DRIVE" -> {
                    // This log line is written before the argument check, so it also appears for a
                    // bare "DRIVE".
                    Log.d(TAG, "DRIVING")
                    if (temp.size >= 2) {
                        // The value is shifted without a mask, so a negative one sign-fills bytes
                        // 1 to 3. "DRIVE 500" gives 0x0001F401, but "DRIVE -1" gives 0xFFFFFF01.
                        cmd = ProgramCommands.CMD_FWD.toInt() +
                                (temp[1].toShort().toInt() shl 8)
                    }
                }
                "TURN" -> {
                    if (temp.size >= 2) {
                        // Unlike DRIVE, the value is masked to 16 bits first, so "TURN -1" gives
                        // 0x00FFFF11 and byte 3 stays 0.
                        cmd = ProgramCommands.CMD_TURN.toInt() +
                                (temp[1].toShort().toInt().and(0xFFFF) shl 8)
                    }
                }
                "TURN_TO" -> {
                    // Parses like TURN_FOR: the angle is cut to 16 bits, the optional speed over
                    // 100 becomes 100, and both go in the same bytes.
                    if (temp.size >= 2) {
                        var speed = 0
                        if (temp.size > 2) {
                            val temp_speed = temp[2].toUShort().toShort().toInt()
                            if (temp_speed.toUShort().compareTo(100u) > 0) {
                                speed = 100
                            } else {
                                speed = temp_speed
                            }
                        }
                        cmd = ProgramCommands.CMD_TURN_TO.toInt() +
                                (temp[1].toLong().toShort().toInt().and(0xFFFF) shl 8) +
                                (speed.and(0xFF) shl 24)
                    }
                }
                "TURN_RANDOM" -> {
                    // The optional signed 16-bit angle defaults to 0 and is masked into bytes 1
                    // and 2.
                    var angle = 0
                    if (temp.size > 1) {
                        angle = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_TURN_RAND.toInt() +
                            (angle.and(0xFFFF) shl 8)
                }
                "DRIVE_STOP" -> {
                    // The optional 0..255 argument goes into byte 1 and defaults to 0.
                    var line_num = 0
                    if (temp.size > 1) {
                        line_num = temp[1].toUByte().toInt()
                    }
                    cmd = ProgramCommands.CMD_STOP_DRIVE.toInt() +
                            (line_num.and(0xFF) shl 8)
                }
                "SET_TURNRATE" -> {
                    // The value is parsed as a Short but only its low byte is kept. So 300 is
                    // stored as 44 (0x2C) and -1 as 0xFF.
                    var rate = 0
                    if (temp.size > 1) {
                        rate = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_SET_TURNRATE.toInt() +
                            (rate.toByte().toInt().and(0xFF) shl 8)
                }
                "SET_TIMEOUT" -> {
                    // toUInt accepts 0..4294967295, but shl 8 drops the top 8 bits. Only the low
                    // 24 bits survive, so 16777217 is stored as 1.
                    var timeout = 0
                    if (temp.size > 1) {
                        timeout = temp[1].toUInt().toInt()
                    }
                    cmd = ProgramCommands.CMD_SET_TIMEOUT.toInt() +
                            (timeout shl 8)
                }
                "SET_HEADING" -> {
                    // The optional 0..65535 heading fills bytes 1 and 2 and defaults to 0.
                    var heading = 0
                    if (temp.size > 1) {
                        heading = temp[1].toUShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_SET_HEADING.toInt() +
                            (heading.and(0xFFFF) shl 8)
                }
                "SET_VELOCITY" -> {
                    // This and SET_ACC, SET_SENS, RESET_POS and RESET_HEADING shift a Short
                    // without a mask. Positive values stay in bytes 1 and 2, but a negative value
                    // also sets byte 3: -5 gives 0xFFFFFB32.
                    var vel = 0
                    if (temp.size > 1) {
                        vel = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_SET_VELOCITY.toInt() +
                            (vel shl 8)
                }
                "SET_ACC" -> {
                    var acc = 0
                    if (temp.size > 1) {
                        acc = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_SET_DRIVE_ACC.toInt() +
                            (acc shl 8)
                }
                "SET_SENS" -> {
                    var sens = 0
                    if (temp.size > 1) {
                        sens = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_SET_DRIVE_SENS.toInt() +
                            (sens shl 8)
                }
                "RESET_POS" -> {
                    var position = 0
                    if (temp.size > 1) {
                        position = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_RESET_POS.toInt() +
                            (position shl 8)
                }
                "RESET_HEADING" -> {
                    var heading = 0
                    if (temp.size > 1) {
                        heading = temp[1].toShort().toInt()
                    }
                    cmd = ProgramCommands.CMD_RESET_HEADING.toInt() +
                            (heading shl 8)
                }
                "CAL_GYRO" -> {
                    // Takes no arguments; the word is the bare opcode.
                    cmd = ProgramCommands.CMD_CAL_GYRO.toInt()
                }

                "ACT" -> {
                    // One 0..255 argument in byte 1.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_ACT.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }

                "GLOW" -> {
                    // One 0..255 argument in byte 1.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_GLOW.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }

                }
                "END_IF" -> {
                    // ELSE and END_IF below take no arguments and produce only their opcodes.
                    cmd = ProgramCommands.CMD_ENDIF.toInt()
                }
                "ELSE" -> {
                    cmd = ProgramCommands.CMD_ELSE.toInt()
                }
                "IF_BUTTON" -> {
                    // Byte 1 takes 0..255. The second argument is a signed byte shifted without a
                    // mask, so a negative value fills bytes 2 and 3.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_IF_BUTTON.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toByte().toInt().shl(16))
                    }
                }
                "IF_COLOR" -> {
                    // One 0..255 argument in byte 1.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_IF_COLOR.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "IF_LIGHT" -> {
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_IF_LIGHT.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "IF_CRASH" -> {
                    // Takes no arguments.
                    cmd = ProgramCommands.CMD_IF_CRASH.toInt()
                }
                "IF_PROX" -> {
                    // The first argument is parsed as a signed byte (-128..127) and stored as its
                    // two's-complement byte, so -1 becomes 0xFF. The second argument, 0..255, goes
                    // into byte 2.
                    if (temp.size >= 3) {
                        cmd = ProgramCommands.CMD_IF_PROX.toInt() +
                                (temp[1].toByte().toInt().and(0xFF) shl 8) +
                                (temp[2].toUByte().toByte().toInt().and(0xFF) shl 16)
                    }
                }
                "WAIT" -> {
                    // WAIT and DELAY build identical words. The optional value defaults to 0 and
                    // keeps only its low 24 bits, as with SET_TIMEOUT.
                    var wait = 0
                    if (temp.size > 1) {
                        wait = temp[1].toUInt().toInt()
                    }
                    cmd = ProgramCommands.CMD_DELAY.toInt() +
                            (wait shl 8)


                }
                "DELAY" -> {
                    var wait = 0
                    if (temp.size > 1) {
                        wait = temp[1].toUInt().toInt()
                    }
                    cmd = ProgramCommands.CMD_DELAY.toInt() +
                            (wait shl 8)
                }
                "NONE" -> {
                    // Gives 0x000000FF, the one word that byteCommandToString reports as "No
                    // Command".
                    cmd = ProgramCommands.CMD_NO_COMMAND.toInt()
                }
                "PAUSE" -> {
                    cmd = ProgramCommands.CMD_PAUSE.toInt()
                }
                "SET_SENSOR_LED" -> {
                    // This and the three keywords below share one layout: a single 0..255 argument
                    // in byte 1 of their own opcode.
                    if (temp.size >= 2) {
                        cmd = ProgramCommands.CMD_SET_SENS_LED.toInt() +
                                (temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "SET_SENSOR_PROX" -> {
                    if(temp.size >= 2 ) {
                        cmd = ProgramCommands.CMD_SET_SENS_PROX.toInt() +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "SET_FLOOR_THRESH" -> {
                    if(temp.size >= 2 ) {
                        cmd = ProgramCommands.CMD_SET_FLOOR_THRESH.toInt() +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "SET_FLOOR_LED" -> {
                    if(temp.size >= 2 ) {
                        cmd = ProgramCommands.CMD_SET_FLOOR_LED.toInt() +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "SET_VOLUME" -> {
                    if(temp.size >= 2 ) {
                        cmd = ProgramCommands.CMD_SET_VOLUME.toInt() +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "SET_RGB" -> {
                    // Needs all three arguments, each 0..255: the first goes in byte 1, the second
                    // in byte 2 and the third in the top byte. "SET_RGB 255 0 0" gives 0x0000FF51.
                    if(temp.size >= 4 ) {
                        cmd = ProgramCommands.CMD_LED_COLOR.toInt() +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 8) +
                                ( temp[2].toUByte().toByte().toInt().and(0xFF) shl 16) +
                                ( temp[3].toUByte().toByte().toInt().and(0xFF) shl 24)
                    }
                }
                "PLAY_SOUND" -> {
                    // Example: "PLAY_SOUND 5" gives 0x03050041.
                    if(temp.size >= 2 ) {
                        cmd = ProgramCommands.CMD_SOUND.toInt() +
                                ( 3 shl 24) +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 16)
                    }
                }
                "PLAY_TONE" -> {
                    if(temp.size >= 2 ) {
                        var duration = 0
                        if (temp.size > 2) {
                            // The tone, 0 to 255, goes in byte 1. Byte 2 holds the second
                            // argument, 0 to 255, and defaults to 0.
                            duration = temp[2].toUByte().toInt()
                        }
                        // Example: "PLAY_TONE 60 20" gives 0x01143C41.
                        cmd = ProgramCommands.CMD_SOUND.toInt() +
                                ( 1 shl 24) +
                                ( duration.and(0xFF) shl 16) +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 8)
                    }
                }
                "PLAY_MIDI" -> {
                    // Example: "PLAY_MIDI 64" gives 0x02400041.
                    if(temp.size >= 2 ) {
                        cmd = ProgramCommands.CMD_SOUND.toInt() +
                                ( 2 shl 24) +
                                ( temp[1].toUByte().toByte().toInt().and(0xFF) shl 16)
                    }
                }

            }

            // toUInt reinterprets the bits, so a sign-filled result such as DRIVE -1 (0xFFFFFF01)
            // returns as 4294967041u.
            return cmd.toUInt()
        }
    }

    /**
     * Opcodes for the low byte of a command word, shared by the encoder and decoder. Several
     * keywords can map to one opcode: SPIN_TO, ARM_ROTATE_TO and ARM_TILT_TO all use
     * CMD_P_SPIN_TO, and they differ only in byte 1.
     */
    class ProgramCommands {
        companion object {
            /**
             * -1 as a UByte is 255 (0xFF).
             */
            val CMD_NO_COMMAND : UByte = (-1).toUByte()
            val CMD_FWD : UByte = 0x01.toUByte()
            val CMD_FWD_FOR : UByte = 0x02.toUByte()
            val CMD_FWD_UNTIL : UByte = 0x04.toUByte()
            val CMD_TURN : UByte = 0x11.toUByte()
            val CMD_TURN_FOR : UByte = 0x12.toUByte()
            val CMD_TURN_TO : UByte = 0x13.toUByte()
            val CMD_TURN_UNTIL : UByte = 0x14.toUByte()
            val CMD_TURN_RAND : UByte = 0x15.toUByte()
            val CMD_ARM_TILT : UByte = 0x16.toUByte()
            val CMD_ARM_TILT_FOR : UByte = 0x17.toUByte()
            val CMD_ARM_TILT_TO : UByte = 0x18.toUByte()
            val CMD_STOP_DRIVE : UByte = 0x1F.toUByte()
            /**
             * Declared var, so assigning it at run time changes the opcode that SET_SENS emits.
             * The same holds for CMD_SET_DRIVE_ACC and SET_ACC.
             */
            var CMD_SET_DRIVE_SENS : UByte = 0x37.toUByte()
            var CMD_SET_DRIVE_ACC : UByte = 0x36.toUByte()
            val CMD_RESET_POS : UByte = 0x21.toUByte()
            val CMD_RESET_HEADING : UByte = 0x22.toUByte()
            val CMD_CAL_GYRO : UByte = 0x23.toUByte()
            val CMD_SET_HEADING : UByte = 0x31.toUByte()
            val CMD_SET_VELOCITY : UByte = 0x32.toUByte()
            val CMD_SET_TURNRATE : UByte = 0x33.toUByte()
            val CMD_SET_TIMEOUT : UByte = 0x34.toUByte()
            val CMD_SOUND : UByte = 0x41.toUByte()
            val CMD_SET_VOLUME : UByte = 0x42.toUByte()
            val CMD_LED_COLOR : UByte = 0x51.toUByte()
            val CMD_GLOW : UByte = 0x52.toUByte()
            val CMD_SET_FLOOR_THRESH : UByte = 0x5a.toUByte()
            val CMD_SET_FLOOR_LED : UByte = 0x5b.toUByte()
            val CMD_ACT : UByte = 0xb4.toUByte()
            val CMD_WAIT_UNTIL  : UByte = 0x60.toUByte()
            val CMD_DELAY  : UByte = 0x61.toUByte()
            val CMD_IF_PROX : UByte  = 0x62.toUByte()
            val CMD_IF_COLOR : UByte = 0x63.toUByte()
            val CMD_IF_CRASH : UByte = 0x64.toUByte()
            val CMD_IF_BUTTON : UByte = 0x65.toUByte()
            val CMD_IF_LIGHT : UByte =  0x66.toUByte()
            val CMD_ELSE : UByte =  0x6e.toUByte()
            val CMD_ENDIF  : UByte = 0x6f.toUByte()
            val CMD_P_SPIN : UByte = 0x71.toUByte()
            val CMD_P_SPIN_FOR : UByte = 0x72.toUByte()
            val CMD_P_SPIN_TO : UByte = 0x73.toUByte()
            val CMD_P_SPIN_TO_A : UByte = 0x74.toUByte()
            val CMD_P_STOP : UByte = 0x79.toUByte()
            val CMD_P_SET_POS : UByte = 0x7a.toUByte()
            val CMD_P_SET_VEL : UByte = 0x7b.toUByte()
            val CMD_P_SET_I_LIMIT : UByte = 0x7c.toUByte()
            val CMD_P_SET_BRAKE : UByte = 0x7d.toUByte()
            val CMD_P_SET_TIMEOUT : UByte = 0x7e.toUByte()
            val CMD_P_SET_STALL_TO : UByte = 0x7f.toUByte()
            val CMD_P_MAG_SET_POWER : UByte = 0x81.toUByte()
            val CMD_P_DROP : UByte = 0x82.toUByte()
            val CMD_P_BOOST : UByte = 0x83.toUByte()
            val CMD_P_HOLD : UByte = 0x84.toUByte()
            val CMD_P_SET_LED : UByte = 0x85.toUByte()
            val CMD_GOTO : UByte = 0x90.toUByte()
            val CMD_END : UByte = 0x91.toUByte()
            val CMD_PAUSE : UByte = 0x92.toUByte()
            val CMD_SET_SENS_LED : UByte = 0xb0.toUByte()
            val CMD_SET_SENS_PROX : UByte = 0xb1.toUByte()
        }
    }
    /**
     * Each constant is a separate mutable one-entry HashMap from a card code to its label; the
     * codes and labels match the entries of CoderCards.
     */
    class CoderCardsClass {
        companion object {
            val CARD_TURN_RAND  = hashMapOf<Int, String>(0xd3 to "Turn Random")
            val CARD_DRIVE_UNTIL_LINE = hashMapOf<Int, String>(0x97 to "Drive Until Line")
            val CARD_GOTO_START = hashMapOf<Int, String>(0xad to "Go To Start")
            val CARD_WHEN_START_123 = hashMapOf<Int, String>(0x8c to "When Start 123")
            val CARD_PLAY_RAND = hashMapOf<Int, String> (0xc9 to "Play Random")
            val CARD_PLAY_CRASH = hashMapOf<Int, String>(0xe3 to "Play Crash")
            val CARD_PLAY_HONK = hashMapOf<Int, String>(0xc1 to "Play Honnk")
            val CARD_PLAY_DOORBELL= hashMapOf<Int, String>(0xd1 to "Play Doorbell")
            val CARD_WAIT_1 = hashMapOf<Int, String>(0x93 to "Wait 1 Second")
            val CARD_WAIT_2 = hashMapOf<Int, String>(0xb3 to "Wait 2 Seconds")
            val CARD_WAIT_4 = hashMapOf<Int, String>(0xf3 to "Wait 4 Seconds")
            val CARD_ACT_HAPPY = hashMapOf<Int, String>(0x9d to "Act Happy")
            val CARD_ACT_CRAZY = hashMapOf<Int, String>(0x83 to "Act Crazy")
            val CARD_ACT_SAD = hashMapOf<Int, String>(0x9b to "Act Sad")
            val CARD_END_IF = hashMapOf<Int, String> (0x9f to "End If")
            val CARD_IF_OBJECT = hashMapOf<Int,String> (0xa3 to "If Object")
            val CARD_IF_NO_OBJECT = hashMapOf<Int,String> (0xEB to "If No Object")
            val CARD_IF_RED = hashMapOf<Int,String> (0xa9 to "If Red Object")
            val CARD_IF_GREEN = hashMapOf<Int,String> (0x85 to "If Green Object")
            val CARD_IF_BLUE = hashMapOf<Int,String> (0x87 to "If Blue Object")
            val CARD_ELSE = hashMapOf<Int,String> (0x8d to "Else")
            val CARD_IF_BUTTON_RIGHT = hashMapOf<Int,String> (0xa5 to "If Button Right")
            val CARD_IF_BUTTON_LEFT = hashMapOf<Int,String> (0x8f to "If Button Left")
            val CARD_IF_BUTTON_UP = hashMapOf<Int,String> (0xb1 to "If Button Up")
            val CARD_IF_BUTTON_SOUND = hashMapOf<Int,String> (0xe1 to "If Button Sound")
            val CARD_IF_BRIGHT = hashMapOf<Int,String> (0xa7 to "If Bright")
            val CARD_IF_DARK = hashMapOf<Int,String> (0xe9 to "If Dark")
            val CARD_IF_CRASH = hashMapOf<Int,String> (0xf1 to "If Crash")
            val CARD_GLOW_PURPLE = hashMapOf<Int,String> (0x91 to "Glow Purple")
            val CARD_GLOW_GREEN = hashMapOf<Int,String> (0xa1 to "Glow Green")
            val CARD_GLOW_BLUE = hashMapOf<Int,String> (0xc3 to "Glow Blue")
            val CARD_GLOW_OFF = hashMapOf<Int,String> (0x95 to "Glow Off")
            val CARD_STOP = hashMapOf<Int,String> (0x89 to "Stop")
            val CARD_DRIVE_1  = hashMapOf<Int,String> (0x81 to "Drive 1")
            val CARD_DRIVE_2  = hashMapOf<Int,String> (0x8b to "Drive 2")
            val CARD_DRIVE_4  = hashMapOf<Int,String> (0x99 to "Drive 4")
            val CARD_DRIVE_UNTIL_OBJECT = hashMapOf<Int,String> (0xb9 to "Drive Until Object")
            val CARD_DRIVE_UNTIL_CRASH = hashMapOf<Int,String> (0xab to "Drive Until Crash")
            val CARD_TURN_RIGHT = hashMapOf<Int,String> (0xbb to "Turn Right")
            val CARD_TURN_LEFT = hashMapOf<Int,String> (0xDB to "Turn Left")
            val CARD_TURN_AROUND = hashMapOf<Int,String> (0xaf to "Turn Around")
        }

    }

}
