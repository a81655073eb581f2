package com.ixtenex.vexRobotLink

class VEXFirmwareVersion(
    var major: UByte,
    var minor: UByte,
    var build: UByte,
    var beta: UByte

) {
    companion object {
        fun equalsTo(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            return !(
                lhs.major != rhs.major
                || lhs.minor != rhs.minor
                || lhs.build != rhs.build
                || lhs.beta != rhs.beta)
        }

        /**
         * Compares major, then minor, then build. Beta is checked only when all three are equal.
         * Example: 1.2.3 beta 4 against 1.2.3 beta 0 returns true.
         */
        fun lessThan(lhs: VEXFirmwareVersion, rhs: VEXFirmwareVersion): Boolean {
            if (lhs.major != rhs.major) return lhs.major < rhs.major
            if (lhs.minor != rhs.minor) return lhs.minor < rhs.minor
            if (lhs.build != rhs.build) return lhs.build < rhs.build
            if (lhs.beta != rhs.beta) {
                // a beta of 0 marks a release, which ranks above any beta
                if (lhs.beta.toInt() == 0) return false
                if (rhs.beta.toInt() == 0) return true
                if (lhs.beta < rhs.beta) return true
            }
            return false
        }

        fun greaterThan(lhs : VEXFirmwareVersion, rhs : VEXFirmwareVersion) : Boolean{
            if (lhs.major != rhs.major) return lhs.major > rhs.major;
            if (lhs.minor != rhs.minor) return lhs.minor > rhs.minor;
            if (lhs.build != rhs.build) return lhs.build > rhs.build;
            if (lhs.beta != rhs.beta ) {
                // Beta 0 marks a release: a release lhs ranks above any beta, and a differing lhs
                // beta can never rank above a release rhs.
                if (lhs.beta.toInt() == 0) return true;
                if (rhs.beta.toInt() == 0) return false;
                if (lhs.beta > rhs.beta) return true;
            }
            return false
        }
    }

    fun toObjString(): String {
        // Joins the fields with no separator, so 1, 2, 3, 0 gives "1230".
        return "${major}${minor}${build}${beta}"
    }
}
