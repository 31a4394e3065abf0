/*
 * Reads and deletes offline punches through DBMgr. Before either timed getOfflinePunches overload
 * returns, it corrects the timestamps of unverified punches against a server time.
 * verifyOfflinePunches asks OfflineMgr to recompute each unverified punch from the server time and
 * the device's elapsed-realtime clock. It then writes the result onto the same punch objects and
 * persists it, so the returned list carries the adjusted values. getAllOfflinePunches and the
 * delete methods pass straight through to DBMgr without verification.
 */
package com.pelviza.dimensions.enterprise.offline.punch

import android.os.SystemClock

import com.pelviza.dimensions.enterprise.data.DBMgr
import com.pelviza.dimensions.enterprise.data.beans.OfflinePunchList
import com.pelviza.dimensions.enterprise.data.beans.Person
import com.pelviza.dimensions.enterprise.data.beans.Server
import com.pelviza.dimensions.enterprise.logging.WFDLog
import com.pelviza.dimensions.enterprise.offline.OfflineMgr
import com.pelviza.dimensions.enterprise.util.DateAndTimeFormatter

/**
 * Only dbMgr must be supplied; the other dependencies default to the shared OfflineMgr instance
 * and a new formatter.
 */
class OfflinePunchServiceImpl(
    private val dbMgr: DBMgr,
    private val offlineMgr: OfflineMgr = OfflineMgr.getInstance(),
    private val dateAndTimeFormatter: DateAndTimeFormatter = DateAndTimeFormatter()
) : OfflinePunchService {

    companion object {
        private const val LOG_PREFIX = "OfflinePunchService::"
    }

    /**
     * Returns stored punches unchanged; no timestamp verification is applied here.
     */
    override fun getAllOfflinePunches(server: Server, user: Person): OfflinePunchList =
        dbMgr.getOfflinePunches(server, user)

    override fun getOfflinePunches(serverTime: Long): OfflinePunchList {
        // Unlike the overload below, this loads punches without a server or user filter.
        val offlinePunches = dbMgr.offlinePunches
        verifyOfflinePunches(offlinePunches, serverTime)

        return offlinePunches
    }

    override fun getOfflinePunches(
        serverTime: Long,
        server: Server,
        user: Person
    ): OfflinePunchList {
        val offlinePunches = dbMgr.getOfflinePunches(server, user)
        verifyOfflinePunches(offlinePunches, serverTime)

        return offlinePunches
    }

    /**
     * Verifies the timestamps for offline punches that have not been verified.
     */
    private fun verifyOfflinePunches(
        offlinePunches: OfflinePunchList,
        serverTime: Long
    ) {
        val offlinePunchesList = offlinePunches.punches
        // serverTime arrives in seconds and is converted to milliseconds, e.g. 1_000 s becomes
        // 1_000_000 ms.
        val serverTimeMS = serverTime * 1000
        WFDLog.d("${LOG_PREFIX}Server time at submission: ${dateAndTimeFormatter.toISO8601UTC(serverTimeMS, true)}")

        // Sampled once before the loop so every punch is compared against the same uptime reading.
        val currentUptime = SystemClock.elapsedRealtime()
        for (offlinePunch in offlinePunchesList) {
            // Skip verification for already verified timestamps
            if (!offlinePunch.verified) {
                WFDLog.d("${LOG_PREFIX}Applying level 2 verification to punch: ${offlinePunch.id}")
                val verifiedPunchTimestamp = offlineMgr.submissionTimeVerification(
                        serverTimeMS,
                        currentUptime,
                        offlinePunch.punchTimeMS,
                        offlinePunch.punchUptimeMS,
                        offlinePunch.rebootSincePunch
                )
                val timestampMS = verifiedPunchTimestamp.timestampMS
                val verified = verifiedPunchTimestamp.isVerified

                // This mutates the punch inside the list being returned, so callers see the
                // adjusted time even if the database update below fails.
                offlinePunch.punchTimeMS = timestampMS
                offlinePunch.verified = verified

                // A failed update is only logged, and the loop continues with the remaining
                // punches.
                try {
                    dbMgr.updatePunchTimestampAndVerification(offlinePunch)
                } catch (e: Exception) {
                    WFDLog.e("${LOG_PREFIX}Error trying to update punch: ${offlinePunch.id}", e)
                }
            }
            WFDLog.d(
                    "${LOG_PREFIX}Returning punch: punchTime=${dateAndTimeFormatter.toISO8601DeviceTimezone(
                        offlinePunch.punchTimeMS,
                        false,
                    )}, verified=${offlinePunch.verified}"
            )
        }
    }

    override fun deleteOfflinePunches() {
        dbMgr.deleteOfflinePunches()
    }

    override fun deleteOfflinePunches(server: Server, user: Person) {
        dbMgr.deleteOfflinePunches(server, user)
    }

    override fun deleteOfflinePunches(server: Server, punches: OfflinePunchList) {
        dbMgr.deleteOfflinePunches(server, punches)
    }
}
