/*
 * Robolectric tests that drive UrhoActivity's companion methods and check what reaches the native
 * game, which ShadowUrhoActivity records as event pairs and score rows. Each test launches the
 * activity from the package's launch intent and calls companion methods. It then reads the record
 * through received(), which first runs queued main-looper work. Sign-in goes through answerSignIn,
 * which replies to the started sign-in screen with Robolectric's result delivery. signIn wraps
 * this and consumes the success event, so later reads start clean.
 */
package com.github.welnerix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The companion and the stand-ins keep their state across tests, so each test sets what it reads.
@RunWith(RobolectricTestRunner::class)
class UrhoActivityTest {
    private fun launch(): UrhoActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails the test if the manifest's launcher stops pointing at UrhoActivity; setup() then
        // takes the activity through create, start and resume.
        assertEquals(UrhoActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(UrhoActivity::class.java, intent).setup().get()
    }

    // What the native game has received since the last call, once queued callbacks have run.
    private fun received(): List<List<Any>> {
        // Without idling, callbacks posted to the main thread would not have reached the record
        // yet.
        shadowOf(Looper.getMainLooper()).idle()
        // The copy is taken before clearing, so each call returns only what arrived since the
        // previous call.
        return ShadowUrhoActivity.received.toList().also { ShadowUrhoActivity.received.clear() }
    }

    /**
     * Matches the recorded event shape, e.g. event("AdFinished", "Id" to "u") gives ["AdFinished",
     * {Id=u}].
     */
    private fun event(type: String, vararg data: Pair<String, Any>) = listOf(type, mapOf(*data))

    // Answers the open sign-in screen with the chosen account, or backs out of it with null.
    private fun answerSignIn(activity: Activity, name: String?) {
        shadowOf(Looper.getMainLooper()).idle()
        // Takes the sign-in screen's start request off the queue, so a later check for a started
        // screen sees only newer ones.
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UrhoActivity.RC_SIGN_IN, screen.requestCode)
        // Null result data makes Auth's getSignInResultFromIntent return no result, which the
        // activity reports as a failed sign-in.
        if (name == null) shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        else shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, Intent().putExtra("displayName", name))
    }

    private fun signIn(activity: Activity, name: String) {
        UrhoActivity.initGoogleClientAndSignin(false, true)
        answerSignIn(activity, name)
        assertEquals(event("SocialSignIn", "Succeeded" to true, "Name" to name), received().last())
    }

    @Test
    fun startsFromTheLaunchIntent() {
        // MobileAds keeps this flag across tests, so it is cleared here before launch is expected
        // to set it.
        MobileAds.initialized = false
        val activity = launch()
        assertSame(activity, UrhoActivity.instance)
        assertTrue(MobileAds.initialized)
    }

    @Test
    fun listsNativeLibrariesOldestFirst() {
        val activity = launch()
        val dir = Files.createTempDirectory("lib").toFile()
        activity.applicationInfo.nativeLibraryDir = dir.path
        // Ages become modification times 100000, 300000 and 200000 ms. The expected order is main,
        // Urho3D, SDL2. The .so.txt file and the one without the lib prefix are expected to be
        // left out.
        listOf("libmain.so" to 1, "libSDL2.so" to 3, "libUrho3D.so" to 2, "libmain.so.txt" to 0, "main.so" to 0)
            .forEach { (name, age) -> File(dir, name).apply { createNewFile(); setLastModified(age * 100_000L) } }
        assertEquals(listOf("main", "Urho3D", "SDL2"), UrhoActivity.getLibraryNames(activity))
    }

    @Test
    fun givesTheAdvertisingIdOffTheMainThreadOnly() {
        launch()
        // On the main thread the advertising id client's looper check refuses, and getUUID is
        // expected to give an empty string.
        assertEquals("", UrhoActivity.getUUID())
        var id = ""
        thread { id = UrhoActivity.getUUID() }.join()
        // The round trip through UUID.fromString passes only for a well-formed id in the same text
        // form.
        assertEquals(UUID.fromString(id).toString(), id)
    }

    @Test
    fun signsInSilentlyOrThroughTheScreen() {
        val activity = launch()
        UrhoActivity.initGoogleClientAndSignin(false, true)
        answerSignIn(activity, null)
        // With true first and no account yet, no screen opens, and a second failure event is
        // expected.
        UrhoActivity.initGoogleClientAndSignin(true, false)
        val failed = event("SocialSignIn", "Succeeded" to false, "Name" to "")
        assertEquals(listOf(failed, failed), received())

        UrhoActivity.initGoogleClientAndSignin(false, false)
        answerSignIn(activity, "Ann")
        UrhoActivity.initGoogleClientAndSignin(true, false)
        val ann = event("SocialSignIn", "Succeeded" to true, "Name" to "Ann")
        assertEquals(listOf(ann, ann), received())
        // The silent call after Ann signed in must not have opened another screen.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun addsScores() {
        signIn(launch(), "Ann")
        UrhoActivity.scoresAdd("add-board", 10)
        UrhoActivity.scoresAdd(" ", 10)
        assertEquals(listOf(event("SocialScoreAdd", "Succeeded" to true), event("SocialScoreAdd", "Succeeded" to false)),
            received())
    }

    @Test
    fun fetchesScoresBestFirst() {
        val activity = launch()
        // With no leaderboards client, one failure row [false, 0, 0, "", 0] is expected.
        UrhoActivity.leaderboardsClient = null
        UrhoActivity.scoresFetch("fetch-board")
        assertEquals(listOf(listOf(false, 0, 0, "", 0)), received())

        signIn(activity, "Ann")
        UrhoActivity.scoresAdd("fetch-board", 120)
        UrhoActivity.scoresAdd("fetch-board", 90)
        signIn(activity, "Bob")
        UrhoActivity.scoresAdd("fetch-board", 300)
        // The signIn for Bob already consumed Ann's two adds, so only Bob's add is left.
        assertEquals(event("SocialScoreAdd", "Succeeded" to true), received().single())
        UrhoActivity.scoresFetch("fetch-board")
        UrhoActivity.scoresFetch("empty-board")
        UrhoActivity.scoresFetch("")
        // Bob's 300 comes before Ann's best of 120, with 90 dropped; each row carries the total
        // and its index. An unknown board gives one successful empty row, and the blank id gives a
        // failure row.
        assertEquals(listOf(listOf(true, 2, 0, "Bob", 300), listOf(true, 2, 1, "Ann", 120),
            listOf(true, 0, 0, "", 0), listOf(false, 0, 0, "", 0)), received())
    }

    @Test
    fun unlocksAchievements() {
        signIn(launch(), "Ann")
        UrhoActivity.achievementAdd("first-win")
        UrhoActivity.achievementAdd("")
        assertEquals(listOf(event("SocialTrophyAdd", "Succeeded" to true), event("SocialTrophyAdd", "Succeeded" to false)),
            received())
    }

    @Test
    fun showsLoadedAdsAndRetriesFailedLoads() {
        launch()
        UrhoActivity.adsShow("unit-1")
        UrhoActivity.adsInit("unit-1")
        UrhoActivity.adsShow("unit-1")
        UrhoActivity.adsShow("unit-1")
        // With the counter reset and a blank id, every load fails, and six failures with an empty
        // Id are expected.
        UrhoActivity.loadAdInterstitialRequests = 0
        UrhoActivity.adsInit("")
        val shown = event("AdFinished", "Succeeded" to true, "Id" to "unit-1")
        assertEquals(listOf(event("AdFinished", "Succeeded" to false, "Id" to "unit-1"), shown, shown) +
            List(6) { event("AdFinished", "Succeeded" to false, "Id" to "") }, received())
    }
}
