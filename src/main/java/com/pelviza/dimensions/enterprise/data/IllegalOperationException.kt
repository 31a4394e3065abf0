package com.pelviza.dimensions.enterprise.data

/**
 * The exception that is thrown when the operation is not permitted for this app.<br></br> For example:
 * insert, update, delete data are not permitted for the headless authentication.
 */
class IllegalOperationException : RuntimeException {

    /**
     * Constructs an instance of the exception with the specified detail massage (reason).
     *
     * @param message the detail massage (reason)
     */
    constructor(message: String) : super(message) {}

    /**
     * Constructs an instance of the exception with the specified detail massage (reason).
     *
     * @param message the detail massage (reason)
     * @param cause the exception cause
     */
    constructor(message: String, cause: Throwable) : super(message, cause) {}

    companion object {
        const val MSG_INSERT = "Insert operation not permitted for the headless authentication."
        const val MSG_UPDATE = "Update operation not permitted for the headless authentication."
        const val MSG_DELETE = "Delete operation not permitted for the headless authentication."
    }
}
