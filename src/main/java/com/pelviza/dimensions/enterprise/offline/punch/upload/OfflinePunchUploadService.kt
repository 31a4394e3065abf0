package com.pelviza.dimensions.enterprise.offline.punch.upload

/**
 * The auto-upload flag is global rather than per user, and scheduling does nothing while it is
 * disabled.
 */
interface OfflinePunchUploadService {
    /**
     * Enable/Disable automatic upload of offline punches.
     * @param autoUploadEnabled true to allow auto upload. False to disable auto upload.
     */
    fun setAutoUploadEnabled(autoUploadEnabled: Boolean)
    /**
     * Check if automatic upload of offline punches is enabled. Automatic upload is enabled
     * by default.
     * @return true if auto upload is enabled, false otherwise.
     */
    fun getAutoUploadEnabled(): Boolean

    /**
     * Schedule upload of offline punches for the current user session.
     */
    fun scheduleUpload()
    /**
     * Cancels upload of all offline punches for the logged in user.
     */
    fun cancelUpload()
}
