// Stand-in for Google Play services' advertising id client: one random id for the life of the process.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.os.Looper
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String)

    private val id = UUID.randomUUID().toString()

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Calling this from your main thread can lead to deadlock" }
        return Info(id)
    }
}
