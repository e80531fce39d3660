/*
 * Connects a native game engine running under SDL to Google sign-in, Play Games leaderboards and
 * achievements, and AdMob interstitial ads. Native code calls the static companion functions,
 * which reach the running activity through `instance`, set in onCreate. Results go back to native
 * code asynchronously through the external `sendEvent`, with event names such as "SocialSignIn"
 * and "AdFinished", and through `onScoresFetch`. A successful sign-in, whether silent or through
 * onActivityResult, ends in initGames, which fills the achievement and leaderboard clients. Until
 * then, scoresAdd and achievementAdd send nothing, while scoresFetch reports a failure.
 */
package com.github.welnerix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.leaderboard.LeaderboardVariant
import java.io.File
import org.libsdl.app.SDLActivity

class UrhoActivity : SDLActivity() {
    companion object {
        /**
         * Both interactive sign-in launches use this request code, and onActivityResult handles
         * only results carrying it.
         */
        const val RC_SIGN_IN = 1003
        /**
         * Captures the part between "lib" and ".so", so "libmain.so" yields "main".
         */
        private val regex = "^lib(.*)\\.so$".toRegex()

        /**
         * One counter shared by every ad id and only ever incremented, so failed loads are retried
         * at most five times in total.
         */
        var loadAdInterstitialRequests = 0

        /**
         * Holds the loaded ad for each id. Null or absent means no ad is ready, either because
         * loading failed or because the ad was already shown and a replacement is loading.
         */
        var mInterstitialAds : MutableMap<String, InterstitialAd?> = mutableMapOf()

        @JvmStatic
        @Suppress("DEPRECATION")
        fun getLibraryNames(context: Context): List<String> {
            // Throws if the native library directory cannot be listed. Files are ordered
            // oldest-modified first before their names are extracted.
            return File(context.applicationInfo.nativeLibraryDir)
                    .listFiles { _, name -> regex.matches(name) }!!
                    .sortedBy { it.lastModified() }
                    .map {
                        // The filter above already required a regex match, so find returns a
                        // result for each file reaching this point.
                        regex.find(it.name)?.groupValues?.last() ?: throw IllegalStateException()
                    }
        }

        @JvmStatic
        fun getUUID(): String {
            // Any exception during the lookup, including a null `instance`, becomes a null adInfo.
            val adInfo = try {
                AdvertisingIdClient.getAdvertisingIdInfo(instance!!)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            // A null adInfo makes the forced unwrap throw, and the caught exception turns into an
            // empty string.
            return try {
                adInfo!!.id
            } catch (e: NullPointerException) {
                e.printStackTrace()
                ""
            }
        }

        @JvmStatic
        fun initGoogleClientAndSignin(silentOnly: Boolean, force: Boolean) {
            // Builds a new client on every call, asking for the profile and both games scopes.
            googleSignInClient = GoogleSignIn.getClient(instance!!,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestProfile()
                    .requestScopes(Games.SCOPE_GAMES)
                    .requestScopes(Games.SCOPE_GAMES_LITE)
                    .build()
            )
            // Signs out first and opens the interactive sign-in screen only after sign-out
            // completes. The outcome arrives in onActivityResult.
            if (force) {
                googleSignInClient?.signOut()?.addOnCompleteListener {
                    instance?.startActivityForResult(googleSignInClient?.signInIntent,
                        RC_SIGN_IN
                    )
                }
            }
            else {
                // A failed silent attempt falls back to the interactive screen unless silentOnly
                // is set. In that case it reports a failed sign-in with an empty name.
                googleSignInClient?.silentSignIn()?.addOnCompleteListener { task ->
                    if (task.isSuccessful)
                        instance?.initGames(task.result!!)
                    else {
                        if (!silentOnly) {
                            Log.e("*** Error", task.exception?.localizedMessage, task.exception)
                            instance?.startActivityForResult(
                                googleSignInClient?.signInIntent,
                                RC_SIGN_IN
                            )
                        } else {
                            val eventData: Map<String, Any> =
                                mapOf("Succeeded" to false, "Name" to "")
                            instance?.sendEvent("SocialSignIn", eventData)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun scoresAdd(leaderboardId: String, score: Int) {
            // Runs on the UI thread. Without a leaderboards client, no "SocialScoreAdd" event is
            // ever sent.
            instance?.runOnUiThread {
                leaderboardsClient?.submitScoreImmediate(leaderboardId, score.toLong())?.addOnCompleteListener {
                    val eventData: Map<String, Any> = mapOf("Succeeded" to it.isSuccessful)
                    instance?.sendEvent("SocialScoreAdd", eventData)
                }
            }
        }

        @JvmStatic
        fun scoresFetch(leaderboardId: String) {
            // Reports a single failed row so the native side still gets an answer.
            if (leaderboardsClient == null) {
                instance?.onScoresFetch(false, 0, 0, "", 0)
                return
            }

            // Requests the top 25 all-time public scores and forces a reload from the server.
            leaderboardsClient?.loadTopScores(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 25, true)?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val data = task.result!!.get()!!

                    // Emits one callback per score with the total and the index. For example,
                    // three scores produce calls with current 0, 1 and 2, each with total 3. An
                    // empty board gives one successful call with total 0.
                    if (data.scores.count == 0)
                        instance?.onScoresFetch(task.isSuccessful, 0, 0, "", 0)
                    else for (i in 0 until data.scores.count) {
                        val score = data.scores[i]
                        instance?.onScoresFetch(task.isSuccessful, data.scores.count, i, score.scoreHolderDisplayName, score.rawScore.toInt())
                    }

                    // Released only after every row has been passed to native code.
                    data.release()
                } else {
                    Log.e("*** Error", task.exception?.localizedMessage, task.exception)
                    instance?.onScoresFetch(task.isSuccessful, 0, 0, "", 0)
                }
            }
        }

        @JvmStatic
        fun achievementAdd(trophyId: String) {
            instance?.runOnUiThread {
                // Like scoresAdd, this sends no event while achievementClient is null.
                achievementClient?.unlockImmediate(trophyId)?.addOnCompleteListener {
                    val eventData: Map<String, Any> = mapOf("Succeeded" to it.isSuccessful)
                    instance?.sendEvent("SocialTrophyAdd", eventData)
                }
            }
        }

        /**
         * Loads one interstitial for adId on the UI thread. The callbacks update mInterstitialAds
         * and report "AdFinished" events.
         */
        @JvmStatic
        fun adsInit(adId: String) {
            instance?.runOnUiThread {
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(instance,
                    adId,
                    adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        mInterstitialAds[adId] = null

                        val eventData: Map<String, Any> = mapOf("Succeeded" to false, "Id" to adId)
                        instance?.sendEvent("AdFinished", eventData)

                        // Post-increment compares the old value, so counts 0 through 4 retry and
                        // the sixth failure stops.
                        if (loadAdInterstitialRequests++ < 5) {
                            adsInit(adId)
                        }
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAds[adId] = interstitialAd
                        // These show-time callbacks report the outcome of adsShow. Dismissal
                        // counts as success.
                        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                val eventData: Map<String, Any> = mapOf("Succeeded" to true, "Id" to adId)
                                instance?.sendEvent("AdFinished", eventData)
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                                val eventData: Map<String, Any> = mapOf("Succeeded" to false, "Id" to adId)
                                instance?.sendEvent("AdFinished", eventData)
                            }

                            // Clears the slot and starts loading the next ad while this one is on
                            // screen, so a later adsShow can find one ready.
                            override fun onAdShowedFullScreenContent() {
                                mInterstitialAds[adId] = null
                                adsInit(adId)
                            }
                        }
                    }
                })
            }
        }

        @JvmStatic
        fun adsShow(adId: String) {
            // With no ready ad, reports failure immediately, so the native side always receives an
            // "AdFinished" event.
            instance?.runOnUiThread {
                if (mInterstitialAds[adId] != null)
                    mInterstitialAds[adId]?.show(instance)
                else {
                    Log.e("*** ADS", "The interstitial ad wasn't ready yet.")
                    val eventData: Map<String, Any> = mapOf("Succeeded" to false, "Id" to adId)
                    instance?.sendEvent("AdFinished", eventData)
                }
            }
        }

        private var mInterstitialAd: InterstitialAd? = null

        var googleSignInClient: GoogleSignInClient? = null
        var achievementClient: AchievementsClient? = null
        var leaderboardsClient: LeaderboardsClient? = null

        /**
         * Set in onCreate. Every companion function reaches the activity and the native bridge
         * through it.
         */
        var instance: UrhoActivity? = null
    }

    /**
     * Implemented natively. Receives every result event, each keyed by name with a "Succeeded"
     * flag.
     */
    external fun sendEvent(eventType: String, eventData: Map<String, Any>)
    /**
     * Called once per leaderboard row, or once with total 0 when there are no rows or on failure.
     */
    external fun onScoresFetch(success: Boolean, total: Int, current: Int, name: String, score: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts the ads SDK before any adsInit call can load an ad. The completion callback does
        // nothing.
        MobileAds.initialize(this) {
            //Called when initialization is complete.
        }

        // Assigned only after setup, so companion calls made earlier find a null instance.
        instance = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // No result (the screen closed without data) is a failed sign-in; a successful result
            // is expected to always carry an account, hence the forced unwrap.
            if (result?.isSuccess == true) {
                initGames(result.signInAccount!!)
            }
            else {
                // Same failure shape as a failed silent sign-in, so native code handles both paths
                // alike.
                val eventData: Map<String, Any> = mapOf("Succeeded" to false, "Name" to "")
                instance?.sendEvent("SocialSignIn", eventData)
            }
        }
    }

    fun initGames(signedInAccount: GoogleSignInAccount) {
        // A missing display name is sent as an empty string.
        val name = signedInAccount.displayName ?: ""

        // Places Play Games popups at the top centre, attached to the activity's content view.
        Games.getGamesClient(this, signedInAccount)
            .setGravityForPopups(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        Games.getGamesClient(this, signedInAccount)
            .setViewForPopups(window.decorView.findViewById<View>(android.R.id.content))

        // Once these are set, the score and achievement functions start working.
        achievementClient = Games.getAchievementsClient(this, signedInAccount)
        leaderboardsClient = Games.getLeaderboardsClient(this, signedInAccount)

        val eventData: Map<String, Any> = mapOf("Succeeded" to true, "Name" to name)
        sendEvent("SocialSignIn", eventData)
    }
}
