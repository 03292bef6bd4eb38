/*
 * Builds Google Identity authorization requests for the Drive app-data and email scopes, and turns
 * their results into an access token. token blocks a background thread on authorize for up to 45
 * seconds, then validates the result with accessToken. Every failure becomes
 * DriveBackupAccessException, including timeouts, partial grants and malformed tokens. invalidate
 * asks the authorization client to clear a token and ignores any error.
 */
package com.fenberix.app

import android.accounts.Account
import android.content.Context
import android.os.Looper
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

internal object GoogleDriveAccess {
    const val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata"
    const val EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email"

    fun request(account: String = ""): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(DRIVE_SCOPE), Scope(EMAIL_SCOPE)))
            .apply {
                // A known account is pinned as a Google account; with a blank account, a prompt
                // mode is set instead.
                if (account.isNotBlank()) setAccount(Account(account, "com.google")) else setPrompt(2)
            }.build()

    fun accessToken(result: AuthorizationResult): String {
        // A pending resolution means the user still has to act, so there is no usable token yet.
        // Both scopes must also be granted.
        if (result.hasResolution() || !result.grantedScopes.containsAll(listOf(DRIVE_SCOPE, EMAIL_SCOPE))) {
            throw DriveBackupAccessException()
        }
        return result.accessToken
            ?.takeIf {
                // Rejects tokens that are blank, longer than 16,384 characters, or contain CR or
                // LF. A token with a trailing newline is refused, not trimmed.
                it.isNotBlank() && it.length <= 16_384 && it.none { character -> character == '\r' || character == '\n' }
            }
            ?: throw DriveBackupAccessException()
    }

    fun token(context: Context, account: String): String {
        // Tasks.await blocks, so a call on the main thread fails at once with
        // IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper())
        if (account.isBlank()) throw DriveBackupAccessException()
        return try {
            val result = Tasks.await(
                Identity.getAuthorizationClient(context).authorize(request(account)),
                45,
                TimeUnit.SECONDS,
            )
            accessToken(result)
        } catch (_: Exception) {
            throw DriveBackupAccessException()
        }
    }

    fun invalidate(context: Context, token: String) {
        check(Looper.myLooper() != Looper.getMainLooper())
        // Failures and the 15 second timeout are swallowed, so the caller gets no signal.
        runCatching {
            Tasks.await(
                Identity.getAuthorizationClient(context)
                    .clearToken(ClearTokenRequest.builder().setToken(token).build()),
                15,
                TimeUnit.SECONDS,
            )
        }
    }
}
