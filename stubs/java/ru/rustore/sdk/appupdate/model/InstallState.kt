// Stand-in for the RuStore update SDK's install state (status: 1 downloaded, 2 downloading, 3 failed).
package ru.rustore.sdk.appupdate.model

class InstallState(val installStatus: Int, val bytesDownloaded: Long, val totalBytesToDownload: Long)
