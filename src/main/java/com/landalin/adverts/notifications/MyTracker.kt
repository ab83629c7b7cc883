/*
 * Holds one fixed ID string, exposed read-only through getMyTrackerID.
 */
package com.landalin.adverts.notifications

class MyTracker {
    private val myTrackerID = "YOUR_MYTRACKER_ID"
    fun getMyTrackerID() = myTrackerID
}
