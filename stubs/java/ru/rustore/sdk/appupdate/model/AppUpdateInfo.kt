// Stand-in for the RuStore update SDK's update info (availability: 0 unknown, 1 none, 2 available).
package ru.rustore.sdk.appupdate.model

class AppUpdateInfo(val updateAvailability: Int)
