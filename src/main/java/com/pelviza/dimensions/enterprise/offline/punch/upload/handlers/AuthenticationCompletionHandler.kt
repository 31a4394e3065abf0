/*
 * Turns the callback-style authentication interface into a resumed coroutine. Whichever callback
 * fires resumes the stored continuation, with Success carrying the post-OAuth handler or with the
 * Failure singleton. A continuation may be resumed only once, so each instance must receive at
 * most one of these callbacks.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload.handlers

import com.pelviza.dimensions.enterprise.auth.IAuthenticationCompletionHandler
import com.pelviza.dimensions.enterprise.auth.IPostOAuthActionHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Authentication completion handler that invokes a continuation with the result of the
 * authentication.
 */
class AuthenticationCompletionHandler(
    private val continuation: Continuation<Result>
) : IAuthenticationCompletionHandler {

    sealed class Result {
        class Success(val postOAuthActionHandler: IPostOAuthActionHandler) : Result()
        object Failure : Result()
    }

    override fun handleSuccessfulAuth(postOAuthActionHandler: IPostOAuthActionHandler) {
        continuation.resume(Result.Success(postOAuthActionHandler))
    }

    override fun handleFailedAuth() {
        continuation.resume(Result.Failure)
    }
}
