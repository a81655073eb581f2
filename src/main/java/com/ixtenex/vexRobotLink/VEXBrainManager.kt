/*
 * Drives a VEX brain over Bluetooth LE through a VEXBLEDeviceManager it creates for itself. Public
 * methods queue work on executor threads. That work builds CDC or CDC2 messages, writes them to
 * the admin characteristic and blocks in sendMsgBlocking until a reply, a NACK or a timeout. Admin
 * bytes come back through didRXAdmin into parseMessage, a byte-level state machine that assembles
 * frames and leaves decoded results in shared fields (system version and status, key values, file
 * count, current file entry) before waking the blocked sender with a reply code. The waiting
 * method then reads those fields and reports to the delegate on scopePool, while downloads run in
 * their own coroutine and hand chunk building and file replies to the VEXUserDownload held in
 * downloadManager.
 */
package com.ixtenex.vexRobotLink

import android.app.Activity
import android.util.Log
import com.ixtenex.vexRobotLink.VEX_CDC.ECMDS
import com.ixtenex.vexRobotLink.VEX_CDC.TYPES
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.newFixedThreadPoolContext

/**
 * Acts as the delegate of the BLE manager it owns, so every BLE event enters through the override
 * methods near the end of the class and is forwarded to the caller's VEXBrainManagerDelegate.
 */
class VEXBrainManager(activity: Activity, deleg: VEXBrainManagerDelegate) : VEXBLEDeviceManagerDelegate {

    companion object {
        const val TAG = "VEXBrainManager"
    }

    fun DataConnectionState() : VEX_DataConnectionState {
        return bleManager.dataConnectionState
    }

    fun JSConnectionState() : VEX_JSConnectionState {
        return bleManager.JSConnectionState
    }

    /**
     * Queries the BLE manager twice, once for the log line and once for the returned array.
     */
    fun GetDevices() : Array<vexDevice> {
        Log.d(TAG, bleManager.GetDevices().toString())
        return bleManager.GetDevices()
    }

    fun GetDevicesRecent(maxStaleTime: Double = 15.0) : Array<vexDevice> {
        return bleManager.GetDevicesRecent(maxStaleTime)
    }

    /**
     * Keeps the name and connection flags in fields before starting the BLE manager; the returned
     * value is the BLE manager's own result.
     */
    fun Start(deviceName: String, adminConnection: Boolean, userConnection: Boolean) : Boolean {
        deviceStartName = deviceName
        useAdminConnection = adminConnection
        useUserConnection = userConnection
        return bleManager.Start(deviceName, adminConnection, userConnection)
    }

    fun Stop(){
        bleManager.Stop()
    }

    /**
     * Builds four single-digit values from a 16-bit value: the seed is folded by XOR with its
     * upper half and masked to 16 bits, then shifts of 12, 8, 4 and 0 bits are each taken modulo
     * 10. For rc = 0x1234 the shifts give 1, 0x12 = 18, 0x123 = 291 and 4660, so the digits are 1,
     * 8, 1, 0.
     */
    fun GenerateDeviceKey() : UByteArray {
        val value : Short = 0
        val buffer = ByteBuffer.allocate(4)
        buffer.putInt(value.toInt())
        val seed = buffer.getInt(0)

        val rc : UInt = ((seed xor (seed shr 16)) and 0xFFFF).toUInt()
        val ch0 : UByte = ((rc shr 12) %10u).toUByte()
        val ch1 : UByte = ((rc shr 8) %10u).toUByte()
        val ch2 : UByte = ((rc shr 4) %10u).toUByte()
        val ch3 : UByte = (rc %10u).toUByte()

        return ubyteArrayOf(ch0, ch1, ch2, ch3)
    }

    /**
     * Returns true at once; the listing runs on writequeue. A directory request first makes the
     * parser store the file count in fileEntryCount, then each entry is requested by index and the
     * parser decodes it into currentFileEntry. The delegate gets the list and the directory
     * status, or a null list if any entry failed; when the directory request itself fails nothing
     * is reported to the delegate.
     */
    fun GetFileList(folderVID: UByte = 1u) : Boolean{
        writequeue.execute {
            var msg = CDCMessageUtils.VEX_Cdc2FileDir(folderVID, 0u)
            val status = sendRequestCDC2Cmd(msg, 2)
            if (status == cdcMessageStatus.AckRx) {
                lastFileList = arrayOf()
                var entryIndex: Int
                // fileEntryCount is written by processCDC2 only for a FILE_DIR reply with status
                // 0x76 and at least 8 bytes; otherwise it keeps the count from an earlier listing.
                var fileCount = fileEntryCount.toInt()
                if (fileCount > 0) {
                    entryIndex = 0
                    while (entryIndex < fileCount) {
                        // Cleared before each request so an entry decoded for the previous index
                        // is not taken as this index's reply.
                        currentFileEntry = null

                        msg = CDCMessageUtils.VEX_Cdc2FileDirEntry(entryIndex.toUByte())
                        val entryStatus = sendRequestCDC2Cmd(msg, 2)

                        val fileEntry = currentFileEntry
                        if (entryStatus == cdcMessageStatus.AckRx && fileEntry != null) {
                            val fileName = fileEntry.name ?: "none"
                            Log.i(TAG, "Found file Entry: $fileName . size: ${fileEntry.size}")

                            // Create and add copy to the array list
                            currentFileEntry?.let { fe ->
                                val entry = vexFileEntry(
                                    fe.index,
                                    fe.size,
                                    fe.loadAddress,
                                    fe.fileCRC,
                                    fe.fileType,
                                    fe.timeStamp,
                                    fe.version,
                                    fe.name
                                )
                                // A list already failed by an earlier entry stays null.
                                lastFileList = lastFileList?.plus(entry)
                            }
                        } else {
                            // Marks the whole list as failed, but the loop still requests the
                            // remaining entries.
                            Log.e(TAG, "Failed to get directory file Entry: " + entryIndex + " . AckVal: " + entryStatus)
                            lastFileList = null
                        }
                        entryIndex++
                    }
                }

            } else {
                Log.d(TAG, "Failed to get directory file list. AckVal: $status")
                return@execute
            }

            // Runs both for a complete list and for a list nulled by a failed entry; the status
            // passed is that of the directory request, not of the entries.
            scopePool.execute { delegate!!.didReadDirectory(this@VEXBrainManager, lastFileList, status) }
        }
        return  true
    }

    /**
     * Returns true at once and reports on scopePool: null with the request's status on failure,
     * null with NackRX when the brain acked but no entry was decoded, otherwise a copy of the
     * decoded entry.
     */
    fun GetFileMetadata(fileName: String, folderVID : UByte = 1u) : Boolean{
        writequeue.execute {
            // Cleared first so the check below can tell a fresh FILE_GET_INFO decode from an entry
            // left by an earlier request.
            currentFileEntry = null
            val msg = CDCMessageUtils.VEX_Cdc2FileMetadataGet(folderVID, 0u, fileName)

            val status = sendRequestCDC2Cmd(msg, 2)
            if (status != cdcMessageStatus.AckRx) {
                Log.d(TAG, "Failed to get file metadata. AckVal: $status")
                scopePool.execute { delegate!!.didReadMetadata(this@VEXBrainManager, null, status) }
                return@execute
            }

            val fileEntry = currentFileEntry
            if (fileEntry == null) {
                Log.d(TAG, "currentFileEntry not set. AckVal: $status")
                scopePool.execute { delegate!!.didReadMetadata(this@VEXBrainManager, null, cdcMessageStatus.NackRX) }
                return@execute
            }

            val entryName = fileEntry.name ?: "none"
            Log.d(TAG, "Found file metadata: $entryName. size: ${fileEntry.size}")
            // Create a copy for the delegate
            val entry = vexFileEntry(fileEntry.index, fileEntry.size, fileEntry.loadAddress, fileEntry.fileCRC, fileEntry.fileType, fileEntry.timeStamp, fileEntry.version, fileEntry.name)
            scopePool.execute { delegate!!.didReadMetadata(this@VEXBrainManager, entry, status) }
        }
        return true
    }

    /**
     * The erase and the following exit message are sent in that order whatever the erase result;
     * the delegate receives the exit message's status, so an erase failure only shows in the log.
     */
    fun EraseFile(fileName: String, eraseAll: Boolean = false, fileVID: UByte = 1u) : Boolean{
        writequeue.execute {
            var status: cdcMessageStatus
            var eraseCmd: UByte = 0u
            if (eraseAll) {
                eraseCmd = 0x80u
            }
            var msg = CDCMessageUtils.VEX_Cdc2FileErase(fileVID, eraseCmd, fileName)
            status = sendRequestCDC2Cmd(msg, 2)
            if(status != cdcMessageStatus.AckRx)
            {
                Log.e(TAG, "File Erase Failed with Error: $status")
            }

            // With no download in progress, processCDC2 answers a FILE_EXIT reply with byte 5 of
            // the frame, so this status comes from the brain's reply.
            msg = CDCMessageUtils.VEX_Cdc2FileExit(3u)
            status = sendRequestCDC2Cmd(msg, 2)
            if(status != cdcMessageStatus.AckRx)
            {
                Log.e(TAG, "File Erase Complete Failed with Error: $status")
            }

            scopePool.execute { delegate!!.didReceiveCommand(this@VEXBrainManager, VEXCommandTypes.EraseFile, status)}
        }
        return true
    }


    fun requestMTU() {
        Log.w(TAG, "Requesting MTU Size increase!!!")
        bleManager.requestMTU()
    }

    /**
     * Returns false without starting when the admin link is down, after reporting ConnectionLost
     * to the delegate. It also returns false when a download is already running; in that case it
     * sets abortDownload, so the running transfer stops at its next loop check and reports
     * downloadAborted. Otherwise it returns true and the transfer continues in a coroutine that
     * ends with one didCompleteDownload.
     */
    fun DownloadFile(data: UByteArray,
                     chunkSize: UInt = 20u,
                     fileName: String, fileExt: String,
                     linkFileVID : UByte = 0u,
                     linkFileName : String? = null,
                     loadAddress: UInt = 0x03800000u,
                     fileVID: UByte = 1u,
                     fileVersion: UInt = 1u,
                     extType: UByte? = null,
                     downloadTarget: UByte? = 1u) : Boolean{

        // Make sure we are connected first
        if (!isAdminConnected()) {
            Log.e(TAG, "Download failed. Device not connected")
            downloadStatus = cdcDownloadStatus.ConnectionLost
            sendDownloadCompleteWithStatus()
            return false
        }

        // downloadManager is set below before the coroutine starts and cleared at its end, so it
        // marks a transfer in flight; requestDeviceInfo and processCDC2 check it too.
        if (downloadManager != null) {
            abortDownload = true
            return false
        }

        // The payload per chunk is chunkSize less 15, then rounded down to a multiple of 4: the
        // default 20 gives 5 and then 4, and 244 gives 229 and then 228.
        val dlChunkSize = chunkSize - 15u

        Log.d(TAG, "Starting Download. Size: ${data.size} Chunk: $dlChunkSize Name: $fileName Ext: $fileExt")
        downloadData = data
        downloadIndex = 0                // point to start of data
        downloadCompleteSent = false
        abortDownload = false
        downloadStatus = cdcDownloadStatus.Success
        // Assigned before the coroutine starts so that a second DownloadFile call made right away
        // already sees a transfer in flight, and the parser can route the FILE_INIT reply to it.
        downloadManager = VEXUserDownload()

        // Ensure chunk size is divisible by 4
        downloadChunkSize = if (dlChunkSize % 4u != 0u) {
            dlChunkSize - (dlChunkSize % 4u)
        } else {
            dlChunkSize
        }

        // A fresh two-thread context per download, closed by invokeOnCompletion once the coroutine
        // finishes.
        val synchronizationContext = newFixedThreadPoolContext(2, "synchronizationPool")
        val synchronizationScope = CoroutineScope(synchronizationContext)
        synchronizationScope.async {
            // Reset to full quality; it drops to 0 on the failures below and is passed with every
            // progress callback.
            downloadRadioQuality = 100u.toUByte()

            // Set up "file init" message
            val msg = downloadManager?.downloadData_Init(fileName, fileExt, fileVID, fileVersion, data, downloadChunkSize.toInt(), linkFileVID, linkFileName, loadAddress, extType, downloadTarget)
            // Send it
            var status = sendRequestCDC2Cmd(msg!!, 2, 5000)
            // The init message gets up to 2 attempts with a 5000 ms second wait each; if it is not
            // acked no chunks are sent and the download ends as FileError.
            if (status != cdcMessageStatus.AckRx) {
                val errString = downloadManager?.downloadErrorString ?: "None"
                Log.e(TAG, "Download Init Failed with Error: $errString")
                downloadStatus = cdcDownloadStatus.FileError
            } else {

                var linkFileFailed = false
                var doneDownloading = false
                var goodPkt = 0

                // send link command if needed
                if (linkFileName != null) {
                    // A link message is sent only when a link file name was given; its failure
                    // stops the chunk loop before it starts.
                    val msg = downloadManager?.download_sendLinkFileMessage()
                    status = sendRequestCDC2Cmd(msg!!, 2)
                    if (status != cdcMessageStatus.AckRx) {
                        linkFileFailed = true
                        downloadStatus = cdcDownloadStatus.FileError
                        Log.e(TAG, "linkFileFailed}")
                    }

                }

                // Each pass sends one block from downloadManager. The loop ends when all data is
                // sent and the completion message answered, when any send fails, or when
                // abortDownload is set by another DownloadFile call.
                while (!doneDownloading && !abortDownload && !linkFileFailed) {

                    Log.e(TAG, "NextChunk: Size: $downloadChunkSize GoodCount: $goodPkt")

                    // Set up the file chunk message
                    val dldChunk = downloadManager?.download_sendBlock()

                    if (dldChunk == null) {

                        // A null block with progress at 100 means all data went out. A null block
                        // any earlier ends the loop as a failed download.
                        if ((downloadManager?.download_progress()?.toUInt() ?: 0u) >= 100u) {
                            // All data sent: send completion cmd
                            val msg = downloadManager?.download_sendDownloadComplete(true)
                            // The completion message gets a 2000 ms second wait; its ack alone
                            // decides between Success and FileError.
                            status = sendRequestCDC2Cmd(msg!!, 2, 2000)
                            Log.e(TAG, "dldChunk == null}")
                            doneDownloading = true
                            if (status == cdcMessageStatus.AckRx) {
                                downloadStatus = cdcDownloadStatus.Success
                            } else {
                                downloadStatus = cdcDownloadStatus.FileError
                            }
                        } else {
                            // Download block was null before all data was sent
                            Log.e(TAG, "ERROR Download Error. Aborting")
                            doneDownloading = true
                            downloadRadioQuality = 0u.toUByte()
                            downloadStatus = cdcDownloadStatus.FileError
                        }

                    } else {
                        Log.e(TAG, "dldChunk != null}")

                        // Send the file chunk
                        status = sendRequestCDC2Cmd(dldChunk, 2)
                        // Only an acked chunk advances the count and the progress; any other
                        // status ends the download without resending the block.
                        if (status == cdcMessageStatus.AckRx) {
                            goodPkt += 1
                            //UI Message
                            val prog = downloadManager?.download_progress()
                            // This is the only place progress is sent, and it is capped at 99, so
                            // didUpdateDownload never reports 100; the end is reported through
                            // didCompleteDownload.
                            prog?.let { pp ->
                                val progress = if (pp.toUInt() >= 100u) 99u.toUByte() else pp
                                sendDownloadProgress(progress)
                                Log.e(TAG, "PROGRESS: " + downloadManager?.download_progress())
                            }
                            // If finished, send the completion cmd
                            if ((downloadManager?.download_progress()?.toUInt() ?: 0u) >= 100u) {
                                Log.e(TAG, "PROGRESS: " + downloadManager?.download_progress())
                                doneDownloading = true
                                // Send completion cmd
                                val msg = downloadManager?.download_sendDownloadComplete(true)
                                status = sendRequestCDC2Cmd(msg!!, 2, 2000)
                                Log.e(TAG, "STATUS: $status")
                                if (status != cdcMessageStatus.AckRx) {
                                    Log.e(TAG, "Error on download complete message. Error: ${status.ordinal}")
                                    downloadStatus = cdcDownloadStatus.FileError
                                }
                                else
                                {
                                    downloadStatus = cdcDownloadStatus.Success
                                }
                            }
                        } else if (status == cdcMessageStatus.ErrorLinkFailed || status == cdcMessageStatus.ErrorUSBConnected) {
                            // Link failed. Don't continue
                            Log.e(TAG, "ERROR Link failed on download. Aborting")
                            // These two statuses map to ConnectionLost; any other failed chunk
                            // maps to CommunicationFailure below.
                            doneDownloading = true
                            downloadRadioQuality = 0u.toUByte()
                            downloadStatus = cdcDownloadStatus.ConnectionLost
                        } else {
                            // Message dropped. Just abort for now
                            Log.e(TAG, "ERROR Message dropped download message. So just giving up!")
                            doneDownloading = true
                            downloadRadioQuality = 0u.toUByte()
                            downloadStatus = cdcDownloadStatus.CommunicationFailure
                        }
                    }
                }

                // An abort overrides whatever status the loop set, including Success if the last
                // chunk had just completed, and clears the flag for the next transfer.
                if (abortDownload) {
                    // Abort download was called
                    downloadStatus = cdcDownloadStatus.downloadAborted
                    abortDownload = false
                }

            }

            // Reached on every path through the coroutine; clearing downloadManager afterwards
            // lets a new download start and makes processCDC2 stop routing file replies to it.
            sendDownloadCompleteWithStatus()
            // Free up handler.
            downloadManager = null
        }.invokeOnCompletion { synchronizationContext.close() }

        return true

    }

    fun ConnectDevice(device: vexDevice) {
        bleManager.Connect(device)
    }

    fun DisconnectDevice() {
        bleManager.Disconnect()
    }

    fun ConnectionState() : vexConnectionState{
        return bleManager.ConnectionState
    }

    fun isStarted() : Boolean {
        return bleManager.isStarted
    }

    fun isAdminConnected() : Boolean {
        return bleManager.IsConnected()
    }

    fun requestDeviceInfo() {

        // Skipped silently while the admin data link is down or a download is in flight, so no
        // delegate callback happens in that case.
        if (bleManager.isAdminDataConnected && downloadManager == null) {

            // A new executor per call; shutdown below still lets the submitted task run to its
            // end.
            val pool: ExecutorService = Executors.newFixedThreadPool(2)

            pool.execute {
                // Reset first so any failed step reports null to the delegate.
                deviceInfo = null

                // Get System version
                var msg: Message = CDCMessageUtils.systemVersion()
                // Three requests are chained, each with up to 3 attempts and each sent only if the
                // previous one was acked: the system version reply fills lastSysVersion in
                // processCMD, then the flags request, then the name key.
                var status: cdcMessageStatus = sendRequestCDC2Cmd(msg, 3)
                if (status == cdcMessageStatus.AckRx) {
                    // Get Flags
                    msg = CDCMessageUtils.VEX_Cdc2FlagsStatus()
                    status = sendRequestCDC2Cmd(msg, 3)
                    if (status == cdcMessageStatus.AckRx) {
                        // Get Name
                        msg = CDCMessageUtils.VEX_Cdc2KeyValueRequest(VEXDataKeys.BRAIN_NAME)
                        // Set before sending so processCDC2 stores the KEYVALUE_LOAD reply under
                        // this key's ordinal.
                        lastKeyRequested = VEXDataKeys.BRAIN_NAME
                        status = sendRequestCDC2Cmd(msg, 3)
                        if (status == cdcMessageStatus.AckRx) {
                            Log.i(TAG, "Requested Robot Info Success")

                            // Built from lastSysStatus and lastSysVersion as the parser left them,
                            // and from keyValues for the name.
                            deviceInfo = vexDeviceInfo()
                            deviceInfo?.activeProgram = lastSysStatus!!.activeSlot
                            deviceInfo?.batteryLevel = lastSysStatus!!.batteryLevel
                            deviceInfo?.deviceID = bleManager.ConnectedDevice.deviceID
                            deviceInfo?.hardwareVersion = lastSysVersion!!.hardware
                            deviceInfo?.name = keyValues[VEXDataKeys.BRAIN_NAME.ordinal]
                            deviceInfo?.sysStatusFlags = lastSysStatus!!.systemFlags
                            deviceInfo?.versionBeta = lastSysVersion!!.beta
                            deviceInfo?.versionBuild = lastSysVersion!!.build
                            deviceInfo?.versionMajor = lastSysVersion!!.major
                            deviceInfo?.versionMinor = lastSysVersion!!.minor


                        } else {
                            Log.e(TAG, "Failed to request Query 3")
                        }

                    } else {
                        Log.e(TAG, "Failed to request Robot Name")
                    }

                } else {
                    Log.e(TAG, "Failed to request Sys Version")
                }

                // status holds the result of the last request sent, so on failure it belongs to
                // the step that stopped the chain.
                scopePool.execute { delegate!!.didUpdateBotInfo(this@VEXBrainManager, deviceInfo, status) }
            }
            pool.shutdown()

        }
    }

    /**
     * Returns true at once; the save runs on a new executor rather than writequeue, so if another
     * request is waiting for a reply sendMsgBlocking answers ErrorBusy, which sendRequestCDC2Cmd
     * does not retry.
     */
    fun SetRobotName(newName: String) : Boolean{
        // Start executor
        val pool: ExecutorService = Executors.newFixedThreadPool(2)
        pool.execute{
            val msg = CDCMessageUtils.VEX_Cdc2KeyValueSave(VEXDataKeys.BRAIN_NAME, newName)
            val status = sendRequestCDC2Cmd(msg, 2)
            if(status != cdcMessageStatus.AckRx)
            {
                Log.e(TAG, "Failed to set Robot Name: $status")
            }
            scopePool.execute { delegate?.didReceiveCommand(this@VEXBrainManager, VEXCommandTypes.SetKeyValue, status) }
        }
        pool.shutdown()
        return true
    }

    fun PlayProgramSlot(slot: UByte) : Boolean{
        // Get slot 0 based index
        var slotIndex: UByte = (slot.toUInt() - 1u).toUByte()
        // Slots 1 to 8 map to indices 0 to 7 and anything outside is clamped. Slot 0 first wraps
        // to 255 through the unsigned subtraction and is set back to 0, and slot 9 gives 8 and
        // becomes 7. Slot 3 gives index 2 and the name ___s_02.bin.
        if (slot.toUInt() < 1u) { slotIndex = 0u }
        if (slot.toUInt() > 7u) { slotIndex = 7u }
        val name = "___s_0${slotIndex}.bin"
        // Start executor
        val pool: ExecutorService = Executors.newFixedThreadPool(2)
        pool.execute{
            Log.d(TAG, "PlayProgramSlot: Name: $name")
            val msg = CDCMessageUtils.VEX_Cdc2FileLoadAndRun(1u, 0u, name)
            val status = sendRequestCDC2Cmd(msg, 2)
            if(status != cdcMessageStatus.AckRx)
            {
                Log.e(TAG, "Play Slot: $slot Failed with Error: $status")
            }
            scopePool.execute { delegate?.didReceiveCommand(this@VEXBrainManager, VEXCommandTypes.PlayProgram, status) }
        }
        pool.shutdown()
        return true
    }

    fun StopUserProgram() : Boolean{

        // Runs on writequeue like the file commands; it sends a load-and-run message with option
        // 0x80 and the name "null" and reports the reply status as StopProgram.
        writequeue.execute {
            var status : cdcMessageStatus
            val msg = CDCMessageUtils.VEX_Cdc2FileLoadAndRun( 1u, 0x80u, "null")
            status = sendRequestCDC2Cmd(msg, 2)
            if(status != cdcMessageStatus.AckRx)
            {
                Log.e(TAG, "Stop Program Failed with Error: $status")
            }
            scopePool.execute { delegate?.didReceiveCommand(this@VEXBrainManager, VEXCommandTypes.StopProgram, status) }
        }
        return true
    }

    fun ReadLockDevice(){
        // The read is only started while connected; its data arrives later through didReadlock.
        if(bleManager.IsConnected()) {
            bleManager.Read(VEX_ReadCharacteristic.DataCode)
        }
    }

    fun SendLockCode(code1: UByte, code2: UByte, code3: UByte, code4: UByte){
        val bytes = ubyteArrayOf(code1, code2, code3, code4)
        bleManager.Write(VEX_WriteCharacteristic.DataCode, bytes, false)
    }

    fun SendLockCode(
        code1: UByte,
        code2: UByte,
        code3: UByte,
        code4: UByte,
        onCompletion: () -> Unit,
    ) {
        val bytes = ubyteArrayOf(code1, code2, code3, code4)
        // A completion still held from an earlier call is invoked before being replaced, so that
        // caller is not left waiting; the new callback is stored before the write starts.
        if(bleManager.lockCodeWriteCompletion != null){
            bleManager.lockCodeWriteCompletion?.let { it() }
            bleManager.lockCodeWriteCompletion = null
        }
        bleManager.lockCodeWriteCompletion = onCompletion
        bleManager.Write(VEX_WriteCharacteristic.DataCode, bytes, false)
    }

    fun getMTUSize() : Int {
        return bleManager.MTU_SIZE
    }

    fun setRXDropPacketRate(pktCount : Int) {
    }

    fun setTXDropPacketRate(pktCount : Int) {
    }

    /**
     * Only a timeout is retried: each ErrorTimeout uses one attempt until retryCount attempts are
     * spent, and any other non-ack status returns at once. Each attempt is one sendMsgBlocking
     * call, which itself may write twice. With retryCount 2 and the default 1000 ms, a request can
     * take about 2 × (500 + 1000) = 3000 ms and four writes, while a retryCount of 0 or 1 allows
     * one attempt.
     */
    private fun sendRequestCDC2Cmd(msg: Message, retryCount: Int, messageTimeoutMS : Long = 1000) : cdcMessageStatus{
        // Without an admin connection nothing is sent and ErrorLinkFailed is returned, which
        // DownloadFile maps to ConnectionLost.
        if (!isAdminConnected()) {
            return cdcMessageStatus.ErrorLinkFailed
        }

        var retryCountCurrent = 0
        var status = cdcMessageStatus.ErrorFailedToSend
        var didSend = false
        while (!didSend) {
            status = sendMsgBlocking(msg.data, messageTimeoutMS)
            if (status == cdcMessageStatus.AckRx) {
                didSend = true
                break
            } else if (status == cdcMessageStatus.ErrorTimeout) {
                retryCountCurrent += 1
                if(retryCountCurrent >= retryCount) {
                    break
                }
            } else {
                // Abort
                break
            }

        }
        return  status
    }

    /**
     * Set only from a FILE_DIR reply in processCDC2 and read by GetFileList.
     */
    private var fileEntryCount: UShort = 0u
    private var deviceStartName = ""

    /**
     * Bytes of the frame being assembled, starting at its 0xAA byte; processCMD and processCDC2
     * read fields from it by fixed index.
     */
    private var cdcDataIn = ubyteArrayOf()
    internal var lastSysStatus: vexSystemStatus? = null

    private var abortDownload = false
    private var downloadManager: VEXUserDownload? = null

    /**
     * Parser state kept between didRXAdmin calls, so a frame split over several BLE packets is
     * still assembled: the command byte here, the bytes still expected and the extended message ID
     * of the current CDC2 frame.
     */
    private var activeCommand : UByte = 0u
    private var bytesToFollow: Int = 0
    /**
     * Written by the parser on FILE_DIR_ENTRY and FILE_GET_INFO replies and read by the waiting
     * command thread after the reply semaphore is released.
     */
    private var currentFileEntry: vexcdc_fileDirectoryEntry? = null
    private var cdc2EMID : UByte = 0u
    internal var lastSysVersion : vexSystemVersion? = null
    private var lastFileList : Array<vexFileEntry>? = null
    /**
     * Holds one element; processCDC2 writes a loaded value at lastKeyRequested.ordinal and
     * requestDeviceInfo reads index BRAIN_NAME.ordinal.
     */
    var keyValues = arrayOf("")
    private var lastKeyRequested: VEXDataKeys = VEXDataKeys.BRAIN_NAME
    private var deviceInfo : vexDeviceInfo? = null
    private var cdc: VEX_CDC

    /**
     * State of parseMessage: 0 waits for the start byte, 1 to 4 handle simple CDC frames and 10 to
     * 13 handle CDC2 frames.
     */
    private var rxState: Int = 0

    private var downloadData: UByteArray = ubyteArrayOf()
    private var downloadChunkSize: UInt = 144u
    private var downloadIndex: Int = 0
    /**
     * Sent with each progress callback; set to 100 at the start of a download and to 0 when it
     * fails.
     */
    private var downloadRadioQuality: UByte = 100u
    private var downloadCompleteSent = false
    private var useAdminConnection: Boolean = false
    private var useUserConnection: Boolean = false

    /**
     * Outcome of the current download, read when the completion callback runs on scopePool rather
     * than when it is queued.
     */
    private var downloadStatus: cdcDownloadStatus = cdcDownloadStatus.Success

    /**
     * Non-null only while sendMsgBlocking waits; didRXAdmin releases it when a frame completes,
     * and while it is set any other send returns ErrorBusy.
     */
    private var replySem: Semaphore? = null
    /**
     * Reply code from the last parsed packet, reset to 0 before each send and mapped to a status
     * through cdcMessageStatusReturn.
     */
    private var ackValue: UByte = 0u

    init {
        cdc = VEX_CDC()
    }

    /**
     * Every delegate callback runs here. Because the queue is unbounded, ThreadPoolExecutor never
     * grows past its two core threads, and two callbacks can still run at the same time, so their
     * order is not guaranteed.
     */
    val scopePool = ThreadPoolExecutor(
        2, // Initial pool size
        10, // Max pool size
        15L, // Keep-alive time
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    )


        /**
         * Hosts both the command tasks of GetFileList, GetFileMetadata, EraseFile and
         * StopUserProgram and the BLE writes queued by sendMsgBlocking. A command task holds one
         * thread while it waits for a reply, so its write needs the other thread; the unbounded
         * queue keeps this pool at two threads.
         */
        val writequeue = ThreadPoolExecutor(
            2, // Initial pool size
            10, // Max pool size
            15L, // Keep-alive time
            TimeUnit.SECONDS,
            LinkedBlockingQueue()
        )


    val downloadQueue = ThreadPoolExecutor(
        2, // Initial pool size
        10, // Max pool size
        15L, // Keep-alive time
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    )

    /**
     * Created with this object as its delegate, after the three executors in declaration order.
     */
    private var bleManager : VEXBLEDeviceManager = VEXBLEDeviceManager(activity, this)
    private var activity: Activity = activity

    /**
     * Set it before making requests: several callbacks dereference it with !!, which throws inside
     * the scopePool task when it is null.
     */
    var delegate: VEXBrainManagerDelegate? = deleg



    /** Send message as a command and  Block for reply / time out / NAK.
     * This never goes async on it's own. Assume the caller is doing it. This includes the delegate callbacks
     */

    private fun sendMsgBlocking(message: UByteArray, messageTimeoutMS : Long = 1000) : cdcMessageStatus {


        // The guard relies on replySem being cleared at the end of every call; a caller arriving
        // while another waits gets ErrorBusy without sending.
        if (replySem != null) {
            // Should not have another message pending when we get here
            Log.e(TAG, "ERROR: Cannot send message while another message is pending.")
            return cdcMessageStatus.ErrorBusy
        }

        // Set up the return path
        replySem = Semaphore(0)
        // Cleared so a code from an earlier reply cannot be read as this message's reply.
        ackValue = 0u
        // Send the message
        writequeue.execute {
            bleManager.Write(VEX_WriteCharacteristic.AdminRX, message, true)
        }

        Log.d(TAG, "---------CHECKING TIMOUT------------------")

        var status: cdcMessageStatus = cdcMessageStatus.ErrorTimeout
        // The first wait is a fixed 500 ms; only if it expires is the message written a second
        // time and messageTimeoutMS waited. A message sent with 5000 ms can therefore take up to
        // 5500 ms before ErrorTimeout.
        if(replySem?.tryAcquire(500, TimeUnit.MILLISECONDS) == false){
            //Timed out, send once more
            Log.w(TAG, "---------MESSAGE TIMOUT, RETRY------------------")
            writequeue.execute {
                bleManager.Write(VEX_WriteCharacteristic.AdminRX, message, true)
            }

            if(replySem?.tryAcquire(messageTimeoutMS, TimeUnit.MILLISECONDS) == false){
                //Timed out
                Log.w(TAG, "---------MESSAGE TIMOUT, KILLED------------------")
                status = cdcMessageStatus.ErrorTimeout
            }else{
                Log.d(TAG, "ACKVAL: ${ackValue.toUByte()} ")
                //Received response
                status = cdcMessageStatusReturn(ackValue)
            }
        }else{
            //Received response
            Log.d(TAG, "ACKVAL: ${ackValue.toUByte()} ")
            // The code set by didRXAdmin just before its release is mapped: 118 gives AckRx, and
            // any code outside the table gives NackRX.
            status = cdcMessageStatusReturn(ackValue)
        }
        // Cleared on every path so the next send can proceed; a reply arriving after this point
        // finds replySem null and wakes nothing, though it still overwrites ackValue.
        replySem = null
        return status
    }

    // utils

    private fun sendDownloadProgress( prog : UByte) {
        Log.d(TAG, "sendDownloadProgress: $prog ")
        scopePool.execute { delegate?.didUpdateDownload(this@VEXBrainManager, prog, downloadRadioQuality) }
    }

    /**
     * downloadStatus is read inside the task, so the value sent is the one current when scopePool
     * runs it.
     */
    private fun sendDownloadCompleteWithStatus() {
        Log.d(TAG, "sendDownloadCompleteWithStatus: $downloadStatus ")
        scopePool.execute { delegate?.didCompleteDownload(this@VEXBrainManager, downloadStatus) }
    }

    // Delegate functions

    override fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager?, device: vexDevice?) {
        scopePool.execute { delegate?.didDiscoverDevice(this@VEXBrainManager, device) }
    }

    override fun didUpdateState(deviceMgr: VEXBLEDeviceManager?, state: vexConnectionState?) {
        scopePool.execute { delegate!!.didUpdateState(this@VEXBrainManager, state) }
    }

    override fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager?, rssi: Byte) {
        scopePool.execute { delegate!!.didUpdateRssi(this@VEXBrainManager, rssi) }
    }

    override fun didUpdateDataConnected(deviceMgr: VEXBLEDeviceManager?, state: VEX_DataConnectionState) {

        // Forwards the new state, then asks for a larger MTU and blocks the calling thread for 400
        // ms.
        scopePool.execute { delegate!!.didUpdateDataConnected(this@VEXBrainManager, state) }

        requestMTU()

        sleepWait(400)

    }

    override fun didUpdateJSConnected(deviceMgr: VEXBLEDeviceManager?, state: VEX_JSConnectionState) {

        scopePool.execute { delegate!!.didUpdateJSConnected(this@VEXBrainManager, state) }

    }

    override fun didReadlock(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?) {
        scopePool.execute { delegate!!.didReadlock(this@VEXBrainManager, data) }
    }

    override fun didRXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?) {

        // Each received byte is shown as two hex digits, so bytes 0xAA and 0x55 give "Recv Data:
        // AA55".
        var tempString = ""
        for(i in data!!.indices){
            tempString += String.format("%02X", data[i].toInt() and 0xFF)
        }
        tempString = "Recv Data: $tempString"

        scopePool.execute { delegate?.ConsoleOutput(this@VEXBrainManager, tempString) }

        // parseMessage returns 0 when no frame completed in this packet, and only a nonzero code
        // wakes a waiting sender. A reply split over several packets therefore wakes it with the
        // packet that finishes the frame. If one packet completes two frames, the later frame's
        // code is used.
        val rc = parseMessage(data)       // Check reply
        ackValue = rc
        if (replySem != null && rc != 0.toUByte()) {
            replySem?.release()
        }
    }

    override fun didTXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?){
        scopePool.execute { delegate!!.ConsoleOutput(this@VEXBrainManager, data?.toString() ?: "null") }
    }

    override fun didRXUser(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?){
        scopePool.execute { delegate!!.didRXUser(this@VEXBrainManager, data) }
    }

    ///// ----------------- Start of Parser ---------------------

    fun parseMessage(buf: UByteArray): UByte {
        // Feeds every byte through the rxState machine and returns the code of the last frame
        // completed in buf, or 0 if none completed. A simple frame is 0xAA, an entry byte, a
        // command byte, one length byte and that many payload bytes. A CDC2 frame uses command
        // 0x56 and a one- or two-byte length that counts the extended message ID and the bytes
        // after it.
        var rc: UByte = 0u
        for (i in buf.indices) {
            Log.d(TAG,"BLE: RX Admin: Data: ${buf[i].toUByte()} State: $rxState BTF: $bytesToFollow")

            when (rxState)
            {
                0 ->  // Waiting for 0xAA  --
                    if (buf[i] == 0xAA.toUByte()) {
                        cdcDataIn = ubyteArrayOf()   // Start a new message
                        cdcDataIn += buf[i]   // Catch start Byte
                        rxState = 1
                    }
                 // Waiting for Entry Point Byte (0x55 and up)
                1 ->{
                    rxState = 0        // Revert to 0 to catch a loss of sync. will still fail if Entry Start Byte is a 0xAA
                    // Accepted entry bytes run from 0x55 to 0x55 plus the ordinal of
                    // CDC_ENTRY_END; anything else leaves state 0 so the search for 0xAA starts
                    // over.
                    if (buf[i].toUInt() >= 0x55u) {
                        if (buf[i].toUInt() <= cdc_entryPoint.CDC_ENTRY_END.ordinal.toUInt() + 0x55u) {
                            cdcDataIn += buf[i]   // Catch Entry Point byte
                            rxState = 2
                        }
                    }
                }
                    // Waiting for CMD Byte - Process It or set Bytes To Follow
                2 ->{
                    activeCommand = buf[i]
                    cdcDataIn += buf[i]
                    // Command 0x56 switches to the CDC2 length states; any other command uses the
                    // single-byte length of a simple frame.
                    rxState = if (buf[i] == 0x56.toUByte()) 10 else 3
                }
                   // Waiting for Size Byte - Probably
                3 ->{
                    bytesToFollow = buf[i].toInt()
                    rxState = 0
                    // A zero length ends the frame without processing it; the length byte is kept
                    // in cdcDataIn only when it is nonzero.
                    if (bytesToFollow > 0) {
                        cdcDataIn += buf[i]
                        rxState = 4
                    }
                }

                   // Processing the rest of the message
                4 ->{
                    // For simple frames cdcDataIn[3] is the length, so the payload starts at index
                    // 4.
                    cdcDataIn += buf[i]
                    bytesToFollow--
                    if (bytesToFollow == 0) {
                        // Execute command
                        rc = processCMD()
                        rxState = 0
                    }
                }
                    // Waiting for CDC2 Size Byte -  Probably
                10 ->{
                    rxState = 0
                    cdcDataIn += buf[i]
                    // A set high bit means a two-byte length: the low 7 bits are the high byte and
                    // the next byte is added, so 0x81 then 0x02 gives 0x100 + 2 = 258. Without it
                    // the byte is the length itself, and 0 ends the frame unprocessed.
                    if (buf[i].toInt() and 0x80 != 0) {
                        bytesToFollow = (buf[i].toInt() and 0x7F) shl 8
                        rxState = 11
                    } else {
                        bytesToFollow = buf[i].toInt()
                        if (bytesToFollow > 0) rxState = 12
                    }
                }

                    // Waiting for CDC2 Size Byte extension -  Probably
                11 ->{
                    rxState = 0
                    cdcDataIn += buf[i]
                    bytesToFollow += buf[i].toInt()
                    if (bytesToFollow > 0) rxState = 12        // Will get counted down to bytes to follow
                }

                    // Get CDC2 Extended Message ID
                12 ->{
                    // The first counted byte is the extended message ID; with a one-byte length it
                    // sits at index 4, and the byte after it at index 5 is what processCDC2 reads
                    // as the reply status.
                    cdcDataIn += buf[i]
                    cdc2EMID = buf[i]
                    bytesToFollow--
                    rxState = 13
                }

                    // Processing the rest of the message
                13 ->{
                    cdcDataIn += buf[i]
                    bytesToFollow--
                    if (bytesToFollow == 0) {
                        // Execute command
                        rc = processCDC2()
                        rxState = 0
                    }
                }

                    // Got a byte that doesn't match what is expected
                else -> {
                    var msg = String.format("%02X ", (buf[i].toUByte()))
                    Log.e(TAG, "CDC parse data lost sync: $msg State: $rxState")

                    rxState = 0
                }
            }
        }

        return rc
    }

    // Process a message
    private fun processCMD(): UByte {

        // Every simple frame returns 118, which cdcMessageStatusReturn maps to AckRx, so any
        // complete simple reply counts as acknowledged; the text built here is only logged.
        val rc: UByte = 118u
        var msg = ""
        when (activeCommand) {
            TYPES.ACK.cmd -> msg += "vexcdc: General ACK with status " + CDCUtils.hex2(cdcDataIn[4])
            TYPES.QUERY1.cmd -> msg += decodeQuery1String(cdcDataIn)
            TYPES.SYSTEM_VERSION.cmd -> {
                msg += decodeSystemVersionString(cdcDataIn)
                // Fields are copied only when the frame holds all seven bytes at indices 4 to 10;
                // a shorter reply leaves lastSysVersion as it was.
                if(cdcDataIn.size >= 11) {
                    lastSysVersion = vexSystemVersion()
                    lastSysVersion?.major = cdcDataIn[4]
                    lastSysVersion?.minor = cdcDataIn[5]
                    lastSysVersion?.build = cdcDataIn[6]
                    lastSysVersion?.hardware = cdcDataIn[7]
                    lastSysVersion?.beta = cdcDataIn[8]
                    lastSysVersion?.productID = cdcDataIn[9]
                    lastSysVersion?.flags = cdcDataIn[10]
                }
            }
            TYPES.USER_CDC.cmd -> msg += "vexcdc: cdc2 reply"
            else -> msg += "vexcdc: unknown reply"
        }


        Log.d(TAG, "Process Simple CDC msg. ActiveCMD: ${String.format("%02X", activeCommand.toInt())}  Msg: $msg")

        return rc
    }

    /**
     * Dispatches on the extended message ID and returns the reply code for the waiting sender.
     * Replies for file write, init, exit and link go to downloadManager when a download is
     * running. Without a download, write, init and link replies return 0xFF, which maps to NackRX.
     * IDs that reach the end, including SYS_STATUS and the key-value replies, return 0x76 (118),
     * that is AckRx.
     */
    private fun processCDC2(): UByte {

        Log.d(TAG, "Process CDC2 msg. ActiveCMD: ${String.format("%02X", activeCommand.toInt())}  EM ID: ${String.format("%02X", cdc2EMID.toInt())} ${String.format("%02X", ECMDS.FILE_EXIT.cmd.toInt())}")

        if (cdc2EMID == ECMDS.SYS_STATUS.cmd) {
            lastSysStatus = vexSystemStatus()
            // lastSysStatus is replaced even when the frame is shorter than 15 bytes; it then
            // keeps the defaults of a new vexSystemStatus.
            if (cdcDataIn.size >= 15) {
                val flagsData = UByteArray(4)
                // Get Flags
                flagsData[0] = cdcDataIn[6]
                flagsData[1] = cdcDataIn[7]
                flagsData[2] = cdcDataIn[8]
                // Only three flag bytes come in the frame; the fourth is filled with 0 before
                // conversion.
                flagsData[3] = 0u
                lastSysStatus?.systemFlags = CDCUtils.byteToUInt32(flagsData)
                lastSysStatus?.currentScreen = cdcDataIn[9]
                lastSysStatus?.batteryLevel = cdcDataIn[10]
                lastSysStatus?.radioQuality = cdcDataIn[11]
                lastSysStatus?.activeSlot = cdcDataIn[12]

                Log.d(
                    TAG, "New Sys Status Flats: " + String.format(
                        "%03X",
                        lastSysStatus!!.systemFlags.toInt()
                    ) +
                            "  Screen: " + lastSysStatus!!.currentScreen.toString() + " " +
                            "Batt: " + lastSysStatus!!.batteryLevel.toString() +
                            " Radio: " + lastSysStatus!!.radioQuality.toString() +
                            " Slot: " + lastSysStatus!!.activeSlot.toString()
                )


            }
    } else if (cdc2EMID == ECMDS.KEYVALUE_LOAD.cmd) {
            // The value starts at index 6, and its length is the length byte less 4, clipped to
            // the frame. A length byte of 10 gives 6 bytes, indices 6 to 11, while a length byte
            // below 5 gives an empty value.
            val numBytes = cdcDataIn[3].toInt() - 4   // Remove Header bytes
            val end = minOf(numBytes + 6, cdcDataIn.size)
            val value = if (end > 6) cdcDataIn.sliceArray(6 until end) else ubyteArrayOf()
            // Decoded with the platform default charset and stored under the key last requested.
            keyValues[lastKeyRequested.ordinal] = String(value.toByteArray())
            Log.d(
                TAG, "Got Key: " + lastKeyRequested.ordinal + "  Value: " + keyValues[lastKeyRequested.ordinal] + " "
            )

        } else if (cdc2EMID == ECMDS.KEYVALUE_SAVE.cmd) {
            // nothing for now

        } else if (cdc2EMID == ECMDS.FILE_WRITE.cmd) {
            // pass to download manager for processing
            val manager = downloadManager
            if (manager != null) {
                val sts: UByte = manager.download_FileWriteResponse(cdcDataIn)
                return sts
            }
            return 0xFFu
        } else if (cdc2EMID == ECMDS.FILE_INIT.cmd) {
            // pass to download manager for processing
            val manager = downloadManager
            if (manager != null) {
                val sts: UByte = manager.download_FileInitResponse(cdcDataIn)
                return sts
            }
            return 0xFFu

        }
        else if (cdc2EMID == ECMDS.FILE_EXIT.cmd) {
            // pass to download manager for processing
            val manager = downloadManager
            // Without a download, the status byte at index 5 is returned so EraseFile sees the
            // brain's answer; cdcByteAt gives 0xFF when the frame is too short.
            if (manager == null) {
                // Not downloading so we can ignore
                return cdcByteAt(5)
            } else {
                // Downloading so give to manager
                val sts: UByte = manager.download_FileCompleteResponse(cdcDataIn)
                return sts
            }

        } else if (cdc2EMID == ECMDS.FILE_LINK.cmd) {
            // pass to download manager for processing
            val manager = downloadManager
            if (manager != null) {
                val sts: UByte = manager.download_LinkFileResponse(cdcDataIn)
                return sts
            }
            return 0xFFu
        } else if (cdc2EMID == ECMDS.FILE_ERASE.cmd) {
            // nothing for now
            return cdcByteAt(5)
        } else if (cdc2EMID == ECMDS.FILE_DIR.cmd) {
            // directory file count (number of files)
            val sts: UByte = cdcByteAt(5)
            // The count is stored only when the status byte is 0x76 and bytes 6 and 7 are present;
            // the status is returned either way.
            if (sts == 0x76.toUByte() && cdcDataIn.size >= 8) {
                // Set File Count for later
                fileEntryCount =
                    CDCUtils.byteToUInt16(cdcDataIn.sliceArray(IntRange(6, 7)))
                Log.d(TAG, "Get Dir File Count: $fileEntryCount.")
            } else {
                Log.e(
                    TAG,
                    "ERROR trying to get directory count. AckVal: " + sts.toString()
                )
            }
            return sts
        } else if (cdc2EMID == ECMDS.FILE_DIR_ENTRY.cmd || cdc2EMID == ECMDS.FILE_GET_INFO.cmd) {
            //decode file Entry
            val sts: UByte = cdcByteAt(5)
            // The entry is decoded whatever the status byte, so callers check the returned status
            // as well as currentFileEntry.
            currentFileEntry = CDCMessageUtils.decodeFileEntryReply(cdcDataIn)
            return sts
        }


        return 0x76.toUByte()
    }

    /**
     * Reads a byte of the current frame, giving 0xFF, which maps to NackRX, for an index past its
     * end.
     */
    private fun cdcByteAt(index: Int): UByte {
        return if (index < cdcDataIn.size) cdcDataIn[index] else 0xFFu
    }

    /**
     * Needs at least 9 bytes. The fields go through CDCUtils.dec2 and are joined as
     * major.minor.build, then b and the beta byte. Hardware byte 1 is shown as V1 and any other
     * value as V2. The result is log text only.
     */
    private fun decodeSystemVersionString(msg: UByteArray): String {
        var ret = ""
        ret += "system version:\n"
        if (msg.size < 9) {
            return ret
        }
        var temp = " Version  "
        temp += CDCUtils.dec2(msg[4].toUInt()) + "." +
                CDCUtils.dec2(msg[5].toUInt()) + "." +
                CDCUtils.dec2(msg[6].toUInt()) + "b" +
                CDCUtils.dec2(msg[8].toUInt())
        ret = "$ret$temp\n"
        temp = if (msg[7] == 0x01.toUByte()) {
            "  Hardware V1"
        } else {
            "  Hardware V2"
        }
        ret = "$ret$temp\n"
        return ret
    }

    /**
     * Needs at least 12 bytes; prints the pairs at indices 4–5, 6–7 and 10–11 and skips 8 and 9.
     * The result is log text only.
     */
    private fun decodeQuery1String(msg: UByteArray): String {
        var ret = ""
        ret += "query1:\n"
        if (msg.size < 12) {
            return ret
        }
        var temp = "  Joystick "
        temp += CDCUtils.dec2(msg[4].toUInt()) + "." +
                CDCUtils.dec2(msg[5].toUInt())
        ret = "$ret$temp\n"
        temp = "  Brain    "
        temp += CDCUtils.dec2(msg[6].toUInt()) + "." +
                CDCUtils.dec2(msg[7].toUInt())
        ret = "$ret$temp\n"
        temp = "  Bootload "
        temp += CDCUtils.dec2(msg[10].toUInt()) + "." +
                CDCUtils.dec2(msg[11].toUInt())
        ret = "$ret$temp\n"
        return ret
    }

    /**
     * Sleeps on the calling thread; an interrupt ends the sleep early and is only logged, and
     * catching InterruptedException leaves the thread's interrupted status cleared.
     */
    private fun sleepWait(milliSeconds: Int){
        try {
            Thread.sleep(milliSeconds.toLong())
        } catch (e: InterruptedException) {
            Log.d("VEXBrainManager", "Interrupted while in sleepWait !")
        }

    }

}

/**
 * Maps a reply code to a status; any code not listed, including 0, gives NackRX. For example 0x76
 * (118) gives AckRx, and the 0xFF that processCDC2 uses when no download is running gives NackRX.
 */
fun cdcMessageStatusReturn(msg: UByte): cdcMessageStatus {
    when (msg){
        118.toUByte() -> return cdcMessageStatus.AckRx
        206.toUByte() -> return cdcMessageStatus.NackPacketCRC
        255.toUByte() -> return cdcMessageStatus.NackRX
        16.toUByte() -> return cdcMessageStatus.ErrorTimeout
        17.toUByte() -> return cdcMessageStatus.ErrorLinkFailed
        18.toUByte() -> return cdcMessageStatus.ErrorFailedToSend
        19.toUByte() -> return cdcMessageStatus.ErrorMaxRetry
        20.toUByte() -> return cdcMessageStatus.ErrorUSBConnected
        21.toUByte() -> return cdcMessageStatus.ErrorBusy
        208.toUByte() -> return cdcMessageStatus.NackCmdLength
        209.toUByte() -> return cdcMessageStatus.NackSize
        210.toUByte() -> return cdcMessageStatus.NackCRC
        211.toUByte() -> return cdcMessageStatus.NackFile
        212.toUByte() -> return cdcMessageStatus.NackInit
        213.toUByte() -> return cdcMessageStatus.Nackfun
        214.toUByte() -> return cdcMessageStatus.NackAlign
        215.toUByte() -> return cdcMessageStatus.NackAddr
        216.toUByte() -> return cdcMessageStatus.NackIncomplete
        217.toUByte() -> return cdcMessageStatus.NackDirIndex
        218.toUByte() -> return cdcMessageStatus.NackMaxUserFiles
        219.toUByte() -> return cdcMessageStatus.NackFileExists
        else -> return cdcMessageStatus.NackRX
    }
}

/**
 * The same table as cdcMessageStatusReturn, kept under this name for its callers.
 */
fun cdcMessageStatusReturnType(value: UByte): cdcMessageStatus = cdcMessageStatusReturn(value)
