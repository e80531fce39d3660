// Stand-in for Google Play Games: achievements and leaderboards kept in this process, per player
// (the signed-in account's display name), with no Google server.
package com.google.android.gms.games

import android.app.Activity
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.games.leaderboard.LeaderboardScore
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private val unlocked = mutableSetOf<Pair<String, String>>()
private val boards = mutableMapOf<String, MutableMap<String, Long>>()

private fun <T> unlessBlank(id: String, work: () -> T): Task<T> =
    if (id.isBlank()) Tasks.forException(IllegalArgumentException("Blank id"))
    else Tasks.forResult(work())

object Games {
    @JvmField
    val SCOPE_GAMES = Scope("https://www.googleapis.com/auth/games")
    @JvmField
    val SCOPE_GAMES_LITE = Scope("https://www.googleapis.com/auth/games_lite")

    @JvmStatic
    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient

    @JvmStatic
    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) =
        AchievementsClient(account.displayName ?: "")

    @JvmStatic
    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) =
        LeaderboardsClient(account.displayName ?: "")
}

object GamesClient {
    var popupGravity = 0
        private set
    var popupView: View? = null
        private set

    fun setGravityForPopups(gravity: Int) {
        popupGravity = gravity
    }

    fun setViewForPopups(view: View?) {
        popupView = view
    }
}

class AchievementsClient internal constructor(private val player: String) {
    fun unlockImmediate(id: String): Task<Void?> = unlessBlank(id) {
        unlocked += player to id
        null
    }
}

class AnnotatedData<T>(private val data: T) {
    fun get(): T? = data
}

class LeaderboardsClient internal constructor(private val player: String) {
    class LeaderboardScores(val scores: LeaderboardScoreBuffer) {
        fun release() = scores.release()
    }

    // Each player keeps only their best score on a board.
    fun submitScoreImmediate(id: String, score: Long): Task<Void?> = unlessBlank(id) {
        // Higher always counts as better here, whereas a Play Games leaderboard can also be set to
        // rank smaller scores first.
        boards.getOrPut(id) { mutableMapOf() }.merge(player, score, ::maxOf)
        null
    }

    fun loadTopScores(id: String, timeSpan: Int, collection: Int, maxResults: Int, forceReload: Boolean) =
        unlessBlank(id) {
            // The time span, collection and forceReload are ignored, unlike Play Games, which
            // filters scores by time span and public or social collection.
            val best = boards[id].orEmpty().entries.sortedByDescending { it.value }.take(maxResults)
            AnnotatedData(LeaderboardScores(LeaderboardScoreBuffer(best.map { LeaderboardScore(it.key, it.value) })))
        }
}
