// Stand-in for the Tapsell billboard (onBoard native ad) component l0, its manager and the e2 failure event, part of an
// ad service not rebuilt here. It keeps its ads by id and records the clicks, impressions and failures handed to it.
package ir.tapsell.mediation.billboard

import android.content.Context
import ir.tapsell.utils.common.LifecycleState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class l0(private val manager: BillboardManager?) {
    fun t(): BillboardManager? = manager
}

/** a: the app context, b: ad events, c: click reporter, d: ads by id. */
class BillboardManager(val a: Context) {
    val b = BillboardEvents()
    val c = BillboardClickReporter()
    val d = BillboardAdStore()
}

/** v: each ad's impression state, c: impressions, j: show failures. */
class BillboardEvents {
    val v: MutableMap<String, LifecycleState> = ConcurrentHashMap()
    val c = EventRecorder<String>()
    val j = EventRecorder<e2>()
}

class EventRecorder<T> {
    val received: MutableList<T> = CopyOnWriteArrayList()

    fun accept(event: T) {
        received += event
    }
}

class BillboardClickReporter {
    val clicks: MutableList<BillboardClick> = CopyOnWriteArrayList()

    fun a(@Suppress("UNUSED_PARAMETER") context: Context, adId: String, tag: String, action: String?) {
        clicks += BillboardClick(adId, tag, action)
    }
}

data class BillboardClick(val adId: String, val tag: String, val action: String?)

/** a: ads by id. */
class BillboardAdStore {
    val a: MutableMap<String, BillboardAd> = ConcurrentHashMap()
}

/** An ad (a: its content), its content (c: its elements), an element (c: its buttons), a button (b: tag, j: action). */
class BillboardAd(val a: BillboardContent?)
class BillboardContent(val c: List<BillboardElement>?)
class BillboardElement(val c: List<BillboardButton>)
class BillboardButton(val b: String, val j: String?)

/** A show failure: ad id and error. */
data class e2(val a: String, val b: String)
