/*
 * Derives the display name, file extension and filename pattern from one flavor value, which is
 * fixed to GO here. With GO, name is "GO", fileExtension is ".goblocks" and fileRegex is
 * ".*\.go.*".
 */
package com.rm.vcj.utils

object AppVariant {

    const val V5 = "v5"
    const val IQ = "iq"
    const val GO = "go"
    const val VEX123 = "vex123"

    val flavor: String
        get() = GO


    val name: String
        get() = when (flavor) {
            VEX123 -> "123"
            else -> flavor.uppercase()
        }

    val fileExtension: String
        get() = when (flavor) {
            GO -> ".goblocks"
            VEX123 -> ".123blocks"
            IQ -> ".iqblocks"
            V5 -> ".v5blocks"
            else -> ".vexblocks"
        }

    /**
     * The pattern matches any name containing a dot followed by the lowercased name, such as
     * "robot.goblocks".
     */
    val fileRegex: String
        get() = ".*\\.${name.lowercase()}.*"
}
