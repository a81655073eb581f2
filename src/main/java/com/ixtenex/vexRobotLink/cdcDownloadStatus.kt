package com.ixtenex.vexRobotLink

// Status of file download
enum class cdcDownloadStatus {
    Success,
    ConnectionLost,
    BadRF,
    FileError,
    /**
     * valueOf is case-sensitive, so use "downloadAborted" in lowercase.
     */
    downloadAborted,
    CommunicationFailure,
}
