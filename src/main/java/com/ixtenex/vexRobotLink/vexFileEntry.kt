package com.ixtenex.vexRobotLink

import java.io.Serializable

// Encapsulates the information of a file entry.
class vexFileEntry : Serializable {
    /**
     * The fields are unsigned numbers or strings.
     */
    var index: UByte
    var size: UInt
    var loadAddress: UInt
    var fileCRC: UInt
    /**
     * Nullable: the constructor takes the nulls of an entry whose type or name was not decoded.
     */
    var fileType: String?
    var timeStamp: UInt
    var version: UInt
    var name: String?

    constructor(index: UByte, size: UInt, loadAddress: UInt, fileCRC: UInt, fileType: String?, timeStamp: UInt, version: UInt, name: String?) {
        this.index = index
        this.size = size
        this.loadAddress = loadAddress
        this.fileCRC = fileCRC
        this.fileType = fileType
        this.timeStamp = timeStamp
        this.version = version
        this.name = name
    }

}
