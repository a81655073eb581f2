/*
 * Extension functions on VEXBLEDeviceManager that turn settings into short command byte arrays and
 * write them to one of the manager's characteristics: sensorCommandChar, sensorRegWriteChar,
 * programCommandChar, coderCommandChar or rfTestCmd. Each function returns silently when its
 * target characteristic is null, and all but the coder functions also return when IsConnected() is
 * false. The light-sensor setters clamp each field and pack it into one register byte, which goes
 * out after CMD_SET_SENSOR_REG and a register id. Nothing here reads a reply; each call is a
 * single fire-and-forget write.
 */
package com.ixtenex.vex123_ble

fun VEXBLEDeviceManager.SetSensorLED(pwm:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // The buffer is 21 bytes long, but only the first two are set and the other 19 stay zero. The
    // brightness is capped at 100, so 150 goes out as 100.
    val cmd = UByteArray(21)
    cmd[0] = SensorConst.CMD_SET_SENSOR_LED
    cmd[1] = if(pwm > 100u) 100u else pwm
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}
fun VEXBLEDeviceManager.SetSensorMode(newMode: vexDeviceSensorMode)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // The second byte is the enum's rawValue, taken as it is.
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_MODE,newMode.rawValue)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

/////////APDS9960//////////
fun VEXBLEDeviceManager.SetLightSensorATime(atime:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_ATIME.rawValue,
        atime)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}
fun VEXBLEDeviceManager.SetLightSensorWTime(wtime:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_WTIME.rawValue,
        wtime)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SetLightSensorPPulse(pulseLength:UByte,pulseCount:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // PPULSE byte: bits 7:6 hold the pulse length, clamped to 3, and bits 5:0 hold the count,
    // clamped to 63. For example, length 2 and count 10 give 128 | 10 = 138, while length 5 and
    // count 70 give 192 | 63 = 255.
    var count = pulseCount
    if(count > 63u)
    {
        count = 63u
    }
    var value:UByte = 0u
    if(pulseLength > 3u)
    {
        value = (0b11 shl 6 or count.toInt()).toUByte()
    }
    else
    {
        value = ((pulseLength.toInt() shl 6) or count.toInt()).toUByte()
    }

    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_PPULSE.rawValue,
        value)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SetLightSensorGPulse(pulseLength:UByte,pulseCount:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // Same packing as SetLightSensorPPulse, but sent to the GPULSE register. For example, length 1
    // and count 8 give 64 | 8 = 72.
    var count = pulseCount
    if(count > 63u)
    {
        count = 63u
    }
    var value:UByte = 0u
    if(pulseLength > 3u)
    {
        value = (0b11 shl 6 or count.toInt()).toUByte()
    }
    else
    {
        value = ((pulseLength.toInt() shl 6) or count.toInt()).toUByte()
    }

    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_GPULSE.rawValue,
        value)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

/**
 * Bits 7:6 hold ledDrive, 3:2 pGain and 1:0 aGain; pGain and aGain over 3 become 3. When ledDrive
 * is over 3, pGain is not used and bits 3:2 come out as 0b11. Example: ledDrive 1, pGain 2, aGain 3 gives 64 | 8 | 3 = 75.
 */
fun VEXBLEDeviceManager.SetLightSensorConrolReg(ledDrive:UByte,pGain:UByte, aGain: UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    var aGainVal = aGain
    if(aGainVal > 3u)   //cant be over 3
    {
        aGainVal = 3u
    }
    var value = 0b00001100 or aGainVal.toInt()
    if(ledDrive > 3u)
    {
        value = (0b11 shl 6) or value
    }
    else
    {
        value = (ledDrive.toInt() shl 6 ) or ((pGain.toInt().coerceAtMost(3) shl 2) or aGainVal.toInt())
    }
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_CONTROL.rawValue,value.toUByte())
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SetLightSensorConfig2Reg(ledBoost:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // Only bits 5:4 carry ledBoost, and every other bit of the register is written as 0. A
    // ledBoost of 0 gives 0, 2 gives 32, and anything over 3 gives 48.
    var value = 0

    if(ledBoost > 3u)
    {
        value = (0b11 shl 4) //max ledboost

    }
    else if(ledBoost > 0u)
    {
        value = ledBoost.toInt() shl 4
    }
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_CONFIG2.rawValue,value.toUByte())
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SetLightSensorUROffset(offset:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // The offset byte is passed through unchanged, with no clamping.
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_POFFSET_UR.rawValue,offset)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SetLightSensorDLOffset(offset:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // Same as SetLightSensorUROffset, but aimed at the DL offset register.
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_POFFSET_DL.rawValue,offset)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SetLightSensorGConfig2Reg(gwTime:UByte,gLEDDrive:UByte,gGain:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // Bits 2:0 hold gwTime (clamped to 7), bits 4:3 hold gLEDDrive and bits 6:5 hold gGain (both
    // clamped to 3), and bit 7 stays 0. For example, gwTime 1, drive 2 and gain 3 give 1 | 16 | 96
    // = 113.
    var value = 0
    if(gwTime > 7u)
    {
        value = value or 0b111
    }
    else
    {
        value = value or gwTime.toInt()
    }
    if(gLEDDrive > 3u)
    {
        value = value or (0b11 shl 3)
    }
    else
    {
        value = value or (gLEDDrive.toInt() shl 3)
    }
    if(gGain > 3u)
    {
        value = value or (0b11 shl 5)
    }
    else
    {
        value = value or (gGain.toInt() shl 5)
    }
    val cmd = ubyteArrayOf(
        SensorConst.CMD_SET_SENSOR_REG,
        vexLightSensorReg.APDS9960_GCONF2.rawValue,value.toUByte())
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

/////////////////////
fun VEXBLEDeviceManager.WriteSensorReg(sensor: BotSensors, regAddr:UByte, values: Array<UByte>)
{
    if(!IsConnected() || sensorRegWriteChar == null) return
    // The layout is a 4-byte header (flag, sensor id, register address, value count) followed by
    // the values. For example, two values make a 6-byte command.
    val cmd = UByteArray(4 + values.size)

    cmd[0] = SensorRegConst.REG_CMD_FLAG_SET_REG
    cmd[1] = sensor.rawValue
    cmd[2] = regAddr
    cmd[3] = values.size.toUByte()

    for(i in values.indices)
    {
        cmd[4+i] = values[i]   //populate command bytearray
    }
    writeCharacteristic(sensorRegWriteChar!!,cmd,2)
}

fun VEXBLEDeviceManager.RequestSensorReg(sensor: BotSensors, regAddr:UByte, count: UByte)
{
    if(!IsConnected() || sensorRegWriteChar == null) return
    // Written to the same characteristic as WriteSensorReg, with the GET flag and a byte count in
    // place of data. This function only sends the request and does not handle any reply.
    val cmd = ubyteArrayOf(
        SensorRegConst.REG_CMD_FLAG_GET_REG,
        sensor.rawValue,
        regAddr,
        count)

    writeCharacteristic(sensorRegWriteChar!!,cmd,2)
}

fun VEXBLEDeviceManager.StartCalibrateGyro()
{
    if(!IsConnected() || sensorCommandChar == null) return
    // A one-byte command with no parameters.
    val cmd = ubyteArrayOf(SensorConst.CMD_CAL_GYRO)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}
fun VEXBLEDeviceManager.UpdateEmmitTime(time:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // The time byte is sent unchanged after the floor on-time opcode.
    val cmd = ubyteArrayOf(SensorConst.CMD_SET_FLOOR_ONTIME,time)
    writeCharacteristic(sensorCommandChar!!,cmd,1)

}
fun VEXBLEDeviceManager.SetColor(color:UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    // Uses the same CMD_SET_RGB opcode and 4-byte layout as SetRGB, with color in the first value
    // slot and the other two slots zero.
    var cmd = ubyteArrayOf(SensorConst.CMD_SET_RGB,color,UByte.MIN_VALUE, UByte.MIN_VALUE)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}
fun VEXBLEDeviceManager.SetRGB( red: UByte, green: UByte, blue: UByte)
{
    if(!IsConnected() || sensorCommandChar == null) return
    val cmd = ubyteArrayOf(SensorConst.CMD_SET_RGB,red,green,blue)
    writeCharacteristic(sensorCommandChar!!,cmd,1)
}

///////////////////////
fun VEXBLEDeviceManager.SetRawPWM(port:UByte,pwm:UByte)
{
    if(!IsConnected() || programCommandChar == null) return
    // The port and pwm bytes are not range-checked here.
    val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_RAW_PWM,port,pwm)
    writeCharacteristic(programCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SendAddCardID(cardID: UByte)
{
    if(!IsConnected() || programCommandChar == null) return
    val cmd = UByteArray(2)
    cmd[0] = ProgramConst.PROG_CMD_ADD_CARD_ID
    cmd[1] = cardID
    writeCharacteristic(programCommandChar!!,cmd,1)
}


fun VEXBLEDeviceManager.SendCoderReadCards()
{
    // The coder commands check only the characteristic, not IsConnected().
    if(coderCommandChar == null) return
    val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_CODER_READ_CARDS)
    writeCharacteristic(coderCommandChar!!,cmd,1)
}
fun VEXBLEDeviceManager.SendCoderSetState(newState: UByte)
{
    if(coderCommandChar == null) return
    val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_CODER_SET_STATE,newState)
    writeCharacteristic(coderCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SendCoderRunLED(cardCount: UByte, color: UByte,warnCount:UByte,endWithError: UByte = 0u)
{
    if(coderCommandChar == null) return
    // The byte order differs from the parameter order: endWithError is sent before warnCount.
    val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_CODER_RUN_LEDS,cardCount,color,endWithError,warnCount)
    writeCharacteristic(coderCommandChar!!,cmd,1)
}


fun VEXBLEDeviceManager.SendCoderSetLEDs(colors: Array<vexCoderLEDColor>)
{
    if(coderCommandChar == null) return
    var cmd = ubyteArrayOf(ProgramConst.CODER_CMD_SET_LEDS)
    // 0..10 is inclusive, so there are always 11 color slots and a 12-byte command. Missing colors
    // are padded with 0, and any colors past the eleventh are dropped.
    for(i in 0..10)
    {
        if(colors.size > i)
        {
            cmd += colors[i].rawValue
        }
        else
        {
            cmd += 0u
        }

    }
    writeCharacteristic(coderCommandChar!!,cmd,2)
}

fun VEXBLEDeviceManager.SetCommandDelay(newDelay: UShort)
{
    if(!IsConnected() || programCommandChar == null) return
    // The 16-bit delay is split into two bytes by PuckUtils.UInt16toBytes, and the bytes are sent
    // in the order that helper returns them.
    var valueBytes = PuckUtils.UInt16toBytes(newDelay)
    var cmd = ubyteArrayOf(ProgramConst.PROG_CMD_SET_CMD_DELAY,valueBytes[0],valueBytes[1])
    writeCharacteristic(programCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.SetIgnoreDisconnect(ignore: Boolean)
{
    if(!IsConnected() || programCommandChar == null) return
    // The Boolean is encoded as a single byte, 1 or 0.
    val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_SET_IGNORE_CONN_DROP, if(ignore) 1u else 0u)
    writeCharacteristic(programCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.EnableProdutionTestMode(enable: Boolean)
{
    if(!IsConnected() || programCommandChar == null) return
    // Four bytes: the opcode, the enable flag as 1 or 0, and two zero bytes.
    val cmd = ubyteArrayOf(ProgramConst.PROG_CMD_SET_PROD_TEST_MODE, if(enable) 1u else 0u,0u,0u)
    writeCharacteristic(programCommandChar!!,cmd,1)
}

fun VEXBLEDeviceManager.StartRF_TX_Test(freq: UShort, power:UShort, modulated: Boolean = true, whitenMode: UByte = 2u )
{
    if(!IsConnected() || rfTestCmd == null) return
    var fBytes = PuckUtils.UInt16toBytes(freq)
    var pBytes = PuckUtils.UInt16toBytes(power)
    // Seven bytes: a fixed leading 1, the modulated flag, then freq and power as two bytes each
    // from PuckUtils.UInt16toBytes, and finally whitenMode, which defaults to 2.
    val cmd = ubyteArrayOf(1u, if(modulated) 1u else 0u, fBytes[0],fBytes[1],pBytes[0],pBytes[1],whitenMode)
    writeCharacteristic(rfTestCmd!!,cmd,1)
}
