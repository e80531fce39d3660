// Stand-in for the native game's side of UrhoActivity's two external functions: records, in order,
// what the game receives (an event as [type, data], a score row as [success, total, current, name, score]).
package com.github.welnerix

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@Implements(UrhoActivity::class)
class ShadowUrhoActivity : ShadowActivity() {
    companion object {
        val received = mutableListOf<List<Any>>()
    }

    @Implementation
    fun sendEvent(eventType: String, eventData: Map<String, Any>) {
        received += listOf(eventType, eventData)
    }

    @Implementation
    fun onScoresFetch(success: Boolean, total: Int, current: Int, name: String, score: Int) {
        received += listOf(success, total, current, name, score)
    }
}
