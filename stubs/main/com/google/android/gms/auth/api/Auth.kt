// Stand-in for Google Sign-In's Auth entry point: reads the sign-in screen's answer.
package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult

object Auth {
    object GoogleSignInApi {
        // No answer data (the screen closed) gives no result; an answer naming the chosen account
        // signs it in, and one without fails.
        fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult? {
            if (data == null) return null
            val account = data.getStringExtra("displayName")?.let { GoogleSignInAccount(it) }
            if (account != null) GoogleSignIn.account = account
            return GoogleSignInResult(account)
        }
    }
}
