package com.pelviza.dimensions.enterprise.offline.punch

import com.pelviza.dimensions.enterprise.data.beans.OfflinePunchList
import com.pelviza.dimensions.enterprise.data.beans.Person
import com.pelviza.dimensions.enterprise.data.beans.Server

interface OfflinePunchService {
    /**
     * Get all offline punches for the given server and user
     */
    fun getAllOfflinePunches(server: Server, user: Person): OfflinePunchList

    /**
     * Get all offline punches for all users with their timestamps
     * verified with the server time at time of submission.
     */
    fun getOfflinePunches(serverTime: Long): OfflinePunchList
    /**
     * Same verification as above, limited to punches stored for the given server and user.
     */
    fun getOfflinePunches(serverTime: Long, server: Server, user: Person): OfflinePunchList

    /**
     * Removes punches for every server and user; the overload below limits it to one pair.
     */
    fun deleteOfflinePunches()
    fun deleteOfflinePunches(server: Server, user: Person)
    /**
     * Removes only the given punches, stored for the given server.
     */
    fun deleteOfflinePunches(server: Server, punches: OfflinePunchList)
}
