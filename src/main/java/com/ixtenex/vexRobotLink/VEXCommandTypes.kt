/*
 * Enumerates four command kinds: erasing a file, playing or stopping a program, and setting a key
 * value.
 */
package com.ixtenex.vexRobotLink

enum class VEXCommandTypes{
    EraseFile,
    PlayProgram,
    StopProgram,
    SetKeyValue
}
