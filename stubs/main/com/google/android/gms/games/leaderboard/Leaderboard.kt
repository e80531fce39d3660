// Stand-in for Google Play Games' leaderboard types that UrhoActivity reads.
package com.google.android.gms.games.leaderboard

object LeaderboardVariant {
    const val TIME_SPAN_ALL_TIME = 2
    const val COLLECTION_PUBLIC = 0
}

class LeaderboardScore(val scoreHolderDisplayName: String, val rawScore: Long)

class LeaderboardScoreBuffer(private var scores: List<LeaderboardScore>) {
    val count get() = scores.size

    operator fun get(index: Int) = scores[index]

    fun release() {
        scores = emptyList()
    }
}
