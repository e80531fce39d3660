// Stand-in for Google Sign-In's Auth entry point: reads the sign-in screen's answer.
package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult

object Auth {
    object GoogleSignInApi {
        // An answer naming the chosen account signs it in; one without (the player backed out) fails.
        fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult? {
            val account = data?.getStringExtra("displayName")?.let { GoogleSignInAccount(it) }
            if (account != null) GoogleSignIn.account = account
            return GoogleSignInResult(account)
        }
    }
}
