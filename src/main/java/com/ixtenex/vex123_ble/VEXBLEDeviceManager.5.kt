package com.ixtenex.vex123_ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors

open class VEXBLEDeviceManager: BluetoothGattCallback() {
	private var connected : Boolean = false
	var delegate: VEXBLEDeviceManagerDelegate? = null

	private var activity : Activity? = null

	private var mBluetoothAdapter : BluetoothAdapter? = null
	private val vexDevices : HashMap<BluetoothDevice, vexDevice> = HashMap()

	private var coderCommandChar : BluetoothGattCharacteristic? = null
	private var programCommandChar : BluetoothGattCharacteristic? = null
	private var oadImgIDChar : BluetoothGattCharacteristic? = null
	private var oadImgBlockChar : BluetoothGattCharacteristic? = null
	private var oadImgCtrlChar : BluetoothGattCharacteristic? = null

	/**
	 * Until Connect succeeds the product type is Unknown, so bundle lookups without an explicit
	 * type return an empty string.
	 */
	private var ConnectedDevice = vexDevice("", vexProductTypes.Unknown, 0, 0, 0, 0, byteArrayOf(0, 0, 0, 0), vexDeviceMode.Unknown, null)

	public var CurrentCoderUserSettings : CoderUserSettings? = null

	@Throws(IOException::class)
	fun getFirmwareFileNameFromBundle(productType: vexProductTypes, firmwareType: vexFirmwareType): String {
		// An Unknown argument falls back to the connected device's type. Types with no product
		// name return an empty string.
		var ProdType = ConnectedDevice.productType
		if (productType != vexProductTypes.Unknown) {
			ProdType = productType
		}
		var prodName = ""
		when (ProdType) {
			vexProductTypes.VEX_Coder -> prodName = "CODER"
			vexProductTypes.VEX_123_Puck -> prodName = "123"
			vexProductTypes.VEX_GO -> prodName = "GO"
			else -> return ""
		}

		//List assets at root folder
		this.activity?.assets?.list("")


		try {
			val firmwareFileNames = this.activity?.assets?.list("")
			firmwareFileNames?.forEach {
				if (it.contains(".vexos")) {
					// The first listed asset whose name contains ".vexos" and the product name
					// wins. Names containing PERSIST are bootloaders, and all other names are
					// firmware.
					if (it.contains(prodName)) {
						//Bootloader or Firmware
						if (firmwareType == vexFirmwareType.Bootloader && it.contains("PERSIST")) {
							return it
						}
						else if (firmwareType != vexFirmwareType.Bootloader && !it.contains("PERSIST")) {
							return it
						}
					}
				}
			}
		} catch (e: Exception) {
			// Asset errors are only logged, and the caller gets an empty string.
			Log.e("VEXBLEDeviceManager", "Error Getting File name from Assets" + e.toString())
		}


		return ""
	}

	fun getFirmwareFileFromBundle(productType: vexProductTypes = vexProductTypes.Unknown): String {
		var ProdType = ConnectedDevice.productType
		if (productType != vexProductTypes.Unknown) {
			ProdType = productType
		}

		var prodName = ""

		when (ProdType) {
			vexProductTypes.VEX_Coder -> prodName = "CODER"
			vexProductTypes.VEX_123_Puck -> prodName = "123"
			vexProductTypes.VEX_GO -> prodName = "GO"
			else -> return ""
		}

		//List assets at root folder
		this.activity?.assets?.list("")

		//Assets File Open
		try {
			val firmwareFileNames = this.activity?.assets?.list("")
			firmwareFileNames?.forEach {
				if (it.contains(".vexos")) {
					// Unlike the name lookup, this does not separate bootloader from firmware
					// files. The whole file is read and returned as a string.
					if (it.contains(prodName)) {
						val stream : InputStream? = this.activity?.assets?.open(it)
						val bufferedStream = BufferedInputStream(stream)
						val buf = ByteArrayOutputStream()

						var read = bufferedStream.read()
						while (read != -1) {
							buf.write(read)
							read = bufferedStream.read()
						}

						return buf.toString()
					}
				}
			}
		} catch (e: Exception) {
			Log.e("VEXBLEDeviceManager", "Error Getting File from Assets" + e.toString())
		}

		return ""
	}

	fun UpdateDeviceFirmware(firmwareType: vexFirmwareType = vexFirmwareType.Release) {
		Log.d("VEXBLEDeviceManager", "UpdateDeviceFirmware")

		if ( this.oadImgCtrlChar == null) {
			// OAD service not found, therefore cannot perform OAD on this device
			sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
			return
		}

		// A bootloader always comes from the beta bootloader path. Release firmware uses the
		// public path, and every other type uses the beta path.
		val fileName = this.getFirmwareFileName(firmwareType)!!

		Log.d("VEXBLEDeviceManager", "UpdateDeviceFirmware fileName: " + fileName)

		if(fileName.length > 0) {
            var fileURL = ""
            if(firmwareType == vexFirmwareType.Bootloader){
                //Download Persistant Code
                fileURL = String.format("https://downloads.example/fw/public_beta/" + getProductName() + "/Bootloader/" + fileName + ".vexos")
            }
            else {
                //Download Code
                fileURL = String.format("https://downloads.example/fw/public" + (if (firmwareType != vexFirmwareType.Release) "_beta" else "") + "/" + getProductName() + "/" + fileName + ".vexos")
            }

			Log.d("VEXBLEDeviceManager", fileURL)

			this.UpdateDeviceFirmware(fileURL)
		}
		else {
			// When no file name is available, the bundled image is used. If that is empty too,
			// nothing is sent and no completion is reported.
			val BundleFile = getFirmwareFileFromBundle()
			if(BundleFile.length > 0){
				this.UpdateDeviceFirmwareFromAssets(BundleFile)
			}
		}
	}

	fun UpdateDeviceFirmwareFromAssets(fileContents : String) {
		if ( this.oadImgCtrlChar == null) {
			// OAD service not found, therefore cannot perform OAD on this device
			sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
			return
		}

		// Reset OAD status
		oadLastStatus = 0u

		// Get the firmware image
		oadDlImage = FirmwareImage(fileContents)

		if (!oadDlImage!!.allGood) {
			sendFWUpdateComplete(vexFWUpdateStatus.FileError)
			return
		}

		// Clear payload size
		payloadSize = 0

		// Start the download
		if (this.connected && this.oadImgCtrlChar != null && this.oadImgIDChar != null && this.oadImgBlockChar != null) {
			print("Start Download")
			downloadState = DLD_STATE_PAY_SIZE
			doDownload()
		}
		else {
			sendFWUpdateComplete(vexFWUpdateStatus.CommunicationFailure)
		}
	}

	var DLD_STATE_PAY_SIZE : Int
		private set
	private var downloadState : Int
	private var payloadSize : Int = 0
	val DLD_STATE_IMG_VERIFY : Int
	val DLD_STATE_SEND_BLOCK : Int
	val DLD_STATE_DONE : Int
	private var oadNextAddress : Int = 0

	private var oadLastStatus : UByte = 0u

	private var oadDlImage : FirmwareImage? = null

	// MARK: Download

	private var UpdateProgress = 0u.toUByte()

	fun doDownload() {
		if (downloadState == DLD_STATE_PAY_SIZE) {
			// This first step writes only to the control characteristic and resets progress. It
			// does not touch the image header or any blocks.
			val imgSizeBytes = byteArrayOf(1)
			writeCharacteristic_Coi6ktg(this.oadImgCtrlChar!!, imgSizeBytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
			UpdateProgress = 0u
		}
		else if (downloadState == DLD_STATE_IMG_VERIFY) {
			// Send firmware image header to device
			oadDlImage!!.printHdr()
			writeCharacteristic_Coi6ktg(this.oadImgIDChar!!, oadDlImage!!.imgIdRequestData_TcUX1vc(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
		}
		else if (downloadState == DLD_STATE_SEND_BLOCK) {
			// Stop if the last received OAD response reports an error
			if (oadLastStatus.toUInt() != 0u && oadLastStatus != vexFWUpdateStatus.OAD_DL_COMPLETE.ordinal.toUByte() ) {
				sendFWUpdateComplete(vexFWUpdateStatus(oadLastStatus)); // end this download
				return
			}

			// Get the next firmware block from the file
			val imgBlock = oadDlImage?.block(oadNextAddress, payloadSize)
			// A null or empty block means the image is exhausted, so the end-of-download command
			// goes out instead of another block.
			if (imgBlock == null || imgBlock.isEmpty()) {
				// We finished the download...
				val endDownload = byteArrayOf(4)
				writeCharacteristic_Coi6ktg(this.oadImgCtrlChar!!, endDownload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)

				UpdateProgress = 100u
				delegate?.showUpdateProgress(this, 100u)
			}
			else {
				// Send the block
				val UpdateAmount =
					(oadNextAddress * payloadSize / oadDlImage!!.data.size.toFloat())
				UpdateProgress =
					(100 * UpdateAmount).toUInt().toUByte()

				// The value is capped at 99 so that 100 is reported only once the end command has
				// been written.
				if (UpdateProgress > 99u.toUByte()) {
					UpdateProgress = 99u.toUByte()
				}

				Log.d(
					"VEXBLEDeviceManager",
					"Sending Block: " + oadNextAddress + " Size: " + imgBlock.size + " Done: " + UpdateAmount + ": " + (UpdateProgress)
				)
				delegate?.showUpdateProgress(this, UpdateProgress)

				writeCharacteristic_Coi6ktg(
					this.oadImgBlockChar!!,
					imgBlock,
					BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
				)
			}
		}
		else {
			print("Unknown Download State")
		}
	}

	/**
	 * This is a linear search that returns the first key mapped to an equal value, or null.
	 */
	private fun <K, V> getKey(map: Map<K, V>, value: V): K? {
		for ((k, v) in map) {
			if (value == v) {
				return k
			}
		}
		return null
	}

	fun Connect(device : vexDevice) {
		if (!this.checkBluetoothPermission()) {
			return
		}

		if (mBluetoothAdapter == null) {
			return
		}

		//First get the device from our scanned devices by device ID
		setState(vexConnectionState.Connecting)

		Log.d("VEXBLEDeviceManager", "Trying to Connect to " + device.deviceID.toString())
		this.vexDevices.values.forEach {
			Log.d("VEXBLEDeviceManager", "value: " + it)
			if(  device.deviceID == it.deviceID){
				val bleDevice = getKey(this.vexDevices, it)

				stopScanning()
				Log.d("VEXBLEDeviceManager", "Scanning Stopped!")
				// gattConnect runs on its own thread, so Connect returns and sets ConnectedDevice
				// before the connection completes.
				val executorService = Executors.newFixedThreadPool(1)
				executorService.execute {
					this@VEXBLEDeviceManager.gattConnect(bleDevice!!)
				}
				Log.d("VEXBLEDeviceManager", "Connecting to peripheral: " +  bleDevice!!.name)
				ConnectedDevice = device
				return
			}
		}
	}

	//Coder Commands
	fun GetCoderUserSettings() {
		if (this.coderCommandChar != null) {
			val getCmd = byteArrayOf(ProgramConst.CODER_CMD_GET_USER_SETTINGS)
			writeCharacteristic_Coi6ktg(this.coderCommandChar!!, getCmd, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
		}
	}

	fun SetCoderUserSettings_BzPDsQc(commandOnBoot : vexCoderCommandState, connectToPair : Boolean, idleTimeout : Int, persist : Boolean) {

		if (this.coderCommandChar != null){
			var idleBytes = PuckUtils.UInt32toBytes_tuO_VX0(idleTimeout)

			// This is 9 bytes: command, persist flag, prefs version, boot command, pair flag and 4
			// timeout bytes.
			var cmdData = byteArrayOf(ProgramConst.CODER_CMD_SET_USER_SETTINGS, (if(persist) 0x01 else 0x00).toByte(), getUserPrefsVersion_Iymvxus(
                vexProductTypes.VEX_Coder, ConnectedDevice.Version()), commandOnBoot.rawValue, (if(connectToPair) 0x01 else 0x00).toByte(), idleBytes[0], idleBytes[1], idleBytes[2], idleBytes[3]);

			// The local copy is updated before the write and does not depend on the write
			// succeeding.
			if(CurrentCoderUserSettings == null) {
				CurrentCoderUserSettings = CoderUserSettings()
			}
			CurrentCoderUserSettings?.commandOnBoot = commandOnBoot
			CurrentCoderUserSettings?.connectToPair = connectToPair
			CurrentCoderUserSettings?.idleTimeout = idleTimeout


			writeCharacteristic_Coi6ktg(coderCommandChar!!, cmdData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
		}
	}

	//Program Commands
	fun SetControlButtonCommand_jXDDuk8(buttonID : vexButtonValues, pressed : Boolean, buttonCommand : Int) {
		if (!IsConnected()) {
			return
		}

		if (this.programCommandChar != null){
			var cmdData = PuckUtils.UInt32toBytes_tuO_VX0(buttonCommand)
			// This is 7 bytes: command, button, pressed flag and 4 command bytes. It is written
			// with a response, unlike the coder commands.
			var sendData = byteArrayOf(ProgramConst.PROG_CMD_SET_BUTTON_CMD, buttonID.rawValue, (if (pressed) 0x01 else 0x00).toByte(), cmdData[0], cmdData[1], cmdData[2], cmdData[3])
			writeCharacteristic_Coi6ktg(programCommandChar!!, sendData, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
		}
	}
}
