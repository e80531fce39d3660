// Stand-in for Google Sign-In: keeps the account signed in on this device, with no Google server.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val displayName: String?)

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?) {
    val isSuccess get() = signInAccount != null
}

// Nothing here reads the profile or the scopes asked for, so the options keep none.
class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestProfile() = this
        fun requestScopes(scope: Scope) = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    /**
     * Always completes at once, where the real task may finish later.
     */
    fun silentSignIn(): Task<GoogleSignInAccount> =
        GoogleSignIn.account?.let { Tasks.forResult(it) }
            ?: Tasks.forException(IllegalStateException("No account is signed in"))

    fun signOut(): Task<Void?> {
        GoogleSignIn.account = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    internal var account: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()
}
