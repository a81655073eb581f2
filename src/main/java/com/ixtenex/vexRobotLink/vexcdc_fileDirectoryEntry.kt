package com.ixtenex.vexRobotLink

// Encapsulates the information of a file directory entry.
class vexcdc_fileDirectoryEntry {
    // ACK/NACK
    var ackValue: UByte
    // Index(Slot) of the file.
    var index: UByte

    // Size of the file.
    var size: UInt

    // Memory location of the file.
    var loadAddress: UInt

    // File Cyclic Redundancy Check.
    var fileCRC: UInt

    // File Type.
    var fileType: String?

    // Time Stamp of the File.
    var timeStamp: UInt

    // File Version.
    var version: UInt

    // File Name.
    var name: String?

    constructor(ack: UByte, index: UByte, size: UInt, loadAddress: UInt, fileCRC: UInt, fileType: String?, timeStamp: UInt, version: UInt, name: String?) {
        // Arguments are stored as given, with no checks. ackValue sits beside the entry fields,
        // unlike vexFileEntry, which also is Serializable. fileType and name are null until a
        // reply is decoded into them.
        this.index = index
        this.ackValue = ack
        this.size = size
        this.loadAddress = loadAddress
        this.fileCRC = fileCRC
        this.fileType = fileType
        this.timeStamp = timeStamp
        this.version = version
        this.name = name
    }
}
