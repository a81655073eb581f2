package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

open class VEXBLEDeviceManager: BluetoothGattCallback() {

    private companion object

    private val scopePool: ThreadPoolExecutor = Executors.newCachedThreadPool() as ThreadPoolExecutor

    //The characteristic that is utilized to send program Commands
    protected var programCommandChar: BluetoothGattCharacteristic? = null

    //The characteristic that is utilized to send coder Commands
    private var coderCommandChar: BluetoothGattCharacteristic? = null

    //The characteristic that we use to read the robot Config
    private var programBotConfigChar: BluetoothGattCharacteristic? = null

    private var Current123RobotUserSettings: vex123RobotUserSettings? = null

    @Throws(IOException::class)
    fun GetVersionForVEXProduct(productID: vexProductTypes, firmwareType: vexFirmwareType = vexFirmwareType.Release): VEXFirmwareVersion {
        // A missing file name becomes a one-element array. For Release, this falls below 5 and
        // triggers the bundled-file fallback.
        var splitName = getFirmwareFileName(firmwareType,productID)?.split("_")?.toTypedArray() ?: arrayOf("")

        //If the split Name is not found in Releases.
        //Lets use the version of the bundled file
        if(splitName.count() < 5 && firmwareType == vexFirmwareType.Release){
            // Only the part before the first "." is split, so the extension is removed before the
            // underscore fields are counted.
            splitName = getFirmwareFileNameFromBundle(productID).split(".")[0].split("_").toTypedArray()
        }
        // Needs at least six fields; exactly five still gives 0.0.0.0. The last four fields must
        // each parse as 0..255, or toUByte throws NumberFormatException.
        if(splitName.count() > 5) {
            return VEXFirmwareVersion(
                splitName[splitName.size - 4].toUByte(),
                splitName[splitName.size - 3].toUByte(),
                splitName[splitName.size - 2].toUByte(),
                splitName[splitName.size - 1].toUByte()
            )
        }
        else{
            return VEXFirmwareVersion(
                0u,
                0u,
                0u,
                0u)
        }
    }

    fun SetRobotName(newName: String){
        if(IsConnected()) {
            // The length byte counts UTF-8 bytes, not characters. toUByte keeps only the low 8
            // bits, so a 300-byte name is sent with length 44.
            var data = ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_NAME).plus(
                newName.encodeToByteArray().count().toUByte()
            )
            data = data.plus(newName.encodeToByteArray().toUByteArray())
            // Prefers the program characteristic and falls back to the coder one. If neither is
            // set, nothing is sent.
            if(programCommandChar != null)
                writeCharacteristic(
                    programCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            else if(coderCommandChar != null) {
                writeCharacteristic(
                    coderCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            }
        }
    }

    public fun SendExecuteSingleCommand(command: UInt){
        //We need to make sure we have our characteristic ready
        if(IsConnected() && programCommandChar != null) {
            var data = ubyteArrayOf(ProgramConst.PROG_CMD_EXE_SINGLE)
                .plus(PuckUtils.UInt32toBytes(command))
            Log.d("VEXBLEDeviceManager",data.toString())
            //Now write the characteristic
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Only the first four commands are packed; any beyond that are dropped. An empty array still
     * writes an empty payload.
     */
    public fun SendExecuteMultiCommand(commands : UIntArray) {
        //We need to make sure we have our characteristic ready
        if(IsConnected() && programCommandChar != null) {
            var data = ubyteArrayOf()
            var i = 0
            commands.forEach {
                //Puck only supports 4 commands at a time. So lets make sure that
                if(i < 4) {
                    data = data.plus(ProgramConst.PROG_CMD_EXE_SINGLE)
                        .plus(PuckUtils.UInt32toBytes(it))
                }
                i++
            }
            //Now write the characteristic
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    public fun SendAddProgramCommand(command: UInt){
        //We need to make sure we have our characteristic ready
        if(IsConnected() && programCommandChar != null) {
            // One opcode byte followed by the four bytes of the command, in the order returned by
            // PuckUtils.UInt32toBytes.
            val data = UByteArray(5)
            data[0] = ProgramConst.PROG_CMD_ADD
            data[1] = PuckUtils.UInt32toBytes(command)[0]
            data[2] = PuckUtils.UInt32toBytes(command)[1]
            data[3] = PuckUtils.UInt32toBytes(command)[2]
            data[4] = PuckUtils.UInt32toBytes(command)[3]

            //Now write the characteristic
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)

        }
    }

    /**
     * Sends at most four add-commands per write (4 × 5 = 20 bytes), then queues the rest on
     * scopePool, which sends its next four and queues again. For 10 commands: 4 go now, 4 on a
     * pool thread, and the last 2 on a later pool thread.
     */
    public fun SendAddProgramCommandList(commandList: UIntArray){
        //Make sure we have our characteristic and that we are Ready
        if(IsConnected() && programCommandChar != null) {

            //We can only send 4 commands at a time.
            //So lets figure out what we can send at this moment
            //Change our ByteArray so that we are
            //Only sending 4 commands worth of data
            val data = UByteArray(if(commandList.size > 4) 20 else (5 * commandList.size))
            val sendCommands = if(commandList.size > 4) commandList.sliceArray(0..3) else commandList

            var i = 0
            sendCommands.forEach {
                data[i] = ProgramConst.PROG_CMD_ADD
                data[ i+ 1] = PuckUtils.UInt32toBytes(it)[0]
                data[ i+ 2] = PuckUtils.UInt32toBytes(it)[1]
                data[ i+ 3] = PuckUtils.UInt32toBytes(it)[2]
                data[ i+ 4] = PuckUtils.UInt32toBytes(it)[3]
                i += 5;
            }

            //Write our data
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)

            //We need to go add the next section here if we are greater than 4 commands
            if(commandList.count() > 4){
                // Each queued call re-checks IsConnected and programCommandChar, so the remaining
                // commands are dropped if the link goes down between chunks.
                val remainingCommands = commandList.sliceArray(4..commandList.lastIndex)

                scopePool.execute {
                    SendAddProgramCommandList(remainingCommands)
                }

            }



        }

    }

    public fun SendRemoveAllProgramCommands(){
        if(IsConnected() && programCommandChar != null) {
            val data = UByteArray(1)
            data[0] = ProgramConst.PROG_CMD_REMOVE_ALL
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    fun SendProgramStateCommand(cmd: vexProgramState){
        val data = ubyteArrayOf(0u)
        if(IsConnected() && programCommandChar != null) {
            when (cmd) {
                vexProgramState.Play -> {
                    data[0] = ProgramConst.PROG_CMD_PLAY
                }
                vexProgramState.Pause -> {
                    data[0] = ProgramConst.PROG_CMD_PAUSE
                }
                vexProgramState.Step -> {
                    data[0] = ProgramConst.PROG_CMD_STEP
                }
                else -> {
                    data[0] = ProgramConst.PROG_CMD_STOP
                }
            }
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }


    fun SetRobotConfigPreset(config: vexRobotConfigPreset){
        if(IsConnected() && programCommandChar != null) {
            // Sends the enum ordinal, so reordering vexRobotConfigPreset changes the byte the
            // robot receives.
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_SET_BOT_CONFIG_PRESET, config.ordinal.toUByte())
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    /**
     * Unlike the other setters, this does not check IsConnected and writes without response. The
     * cached settings are updated before the write, even if it never arrives.
     */
    fun Set123RobotUserSettings(idleTimeout: UInt, soundVolume: UByte, persist: Boolean){
        if(programCommandChar != null){
            val idleTimeoutArr = PuckUtils.UInt32toBytes(idleTimeout)
            // Ten bytes: opcode, persist flag, fixed 1, volume, two zero bytes, then the four
            // idle-timeout bytes.
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_SET_USER_SETTINGS,
                if(persist) 1u else 0u,
                1u,
                soundVolume,
                0u,
                0u,
                idleTimeoutArr[0],
                idleTimeoutArr[1],
                idleTimeoutArr[2],
                idleTimeoutArr[3])
            if(Current123RobotUserSettings == null){
                Current123RobotUserSettings = vex123RobotUserSettings()
            }
            Current123RobotUserSettings?.idleTimeout = idleTimeout
            Current123RobotUserSettings?.soundVolume = soundVolume
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
    }


    fun Get123UserSettings(){
        if(programCommandChar != null){
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_GET_USER_SETTINGS)
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        }
    }

    fun SetPortConfig(portNum: vexPortNumber,
                      devType: vexPortDeviceID,
                      flags: UByte = vexPortConfigFlags.RawValue(vexPortConfigFlags.FLAG_ENABLED),
                      extra1: UByte = 100u,
                      interval: UShort = 1000u,
                      extra2: UByte = 1u,
                      extra3: UByte = 50u)
    {
        if(IsConnected() && programCommandChar != null) {
            val interval_bytes = PuckUtils.UInt16toBytes(interval)
            // Nine bytes: opcode, port, device, flags, two interval bytes in UInt16toBytes order,
            // then extra1, extra2 and extra3.
            val data = ubyteArrayOf(
                ProgramConst.PROG_CMD_SET_PORT_CONFIG,
                vexPortNumber.RawValue(portNum),
                vexPortDeviceID.RawValue(devType),
                flags,
                interval_bytes[0],
                interval_bytes[1],
                extra1,
                extra2,
                extra3
            )
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    fun LocateRobot(durationSec: UByte = 2u){
        if(IsConnected()){
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_LOCATE,durationSec)
            // Uses the same program-then-coder fallback as SetRobotName, so locating also works
            // when only the coder characteristic is set.
            if(programCommandChar != null)
                writeCharacteristic(
                    programCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            else if(coderCommandChar != null) {
                writeCharacteristic(
                    coderCommandChar!!,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                )
            }
        }
    }

    fun RequestConnectionInterval(){
        if(IsConnected() && programCommandChar != null) {
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_GET_CONN_INT)
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }

    fun ClearPortEvents(portID: UByte) {
        if (IsConnected() && programCommandChar != null) {
            val data = ubyteArrayOf(ProgramConst.PROG_CMD_CLEAR_PORT_EVENTS, portID)
            writeCharacteristic(programCommandChar!!, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }
    }
    fun RequestRobotConfig(){
        if(IsConnected()) {
            if (programBotConfigChar != null) {
                // Only starts the read; no value is returned here.
                readCharacteristic(programBotConfigChar!!)
            }
        }
    }
}
