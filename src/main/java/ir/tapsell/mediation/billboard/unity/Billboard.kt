package ir.tapsell.mediation.billboard.unity

import ir.tapsell.internal.TapsellException
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.internal.log.Tlog
import ir.tapsell.mediation.billboard.e2
import ir.tapsell.mediation.billboard.l0
import ir.tapsell.utils.common.LifecycleState

/**
 * Unity entry points for reporting events of Tapsell billboard native ads.
 */
object Billboard {

    /**
     * Must be called when a View element of [billboardAdId] gets clicked and the SDK needs to register the click to
     * fill its statistics.
     *
     * @param billboardAdId The id of the onBoard ad provided by Tapsell API that was clicked.
     * @param elementTag The tag of the element that was clicked.
     */
    @JvmStatic
    fun onNativeAdClick(billboardAdId: String?, elementTag: String?) {
        // A null ad id returns silently, while a null elementTag on the next line throws.
        billboardAdId ?: return
        val tag: String = elementTag!!
        TapsellInternals.getComponent(l0::class.java)
            ?.t()
            ?.let { billboardManager ->
                val nativeAd = billboardManager.d.a[billboardAdId]
                // Only the ad's first element is searched for the tag.
                val element = nativeAd?.a?.c?.firstOrNull()
                if (element != null) {
                    val actionButton = element.c.firstOrNull { it.b == tag }
                    if (actionButton != null) {
                        billboardManager.c.a(billboardManager.a, billboardAdId, tag, actionButton.j)
                    } else {
                        Tlog.error(
                            "Billboard",
                            "Unity",
                            "Element click was triggered but no element was found with the provided tag.",
                            "tag" to tag
                        )
                    }
                } else {
                    Tlog.error("Billboard", "Unity", "Element click was triggered but no onBoard ad was found with the provided id.")
                }
            } ?: throw TapsellException("Unable to obtain Tapsell Billboard component in unity API class.")
    }

    /**
     * Must be called when an impression happens on the onBoard ad by user.
     *
     * The impression is only triggered on the first call for each ad; later calls for the same ad are ignored.
     *
     * @param billboardAdId The id of the onBoard ad provided by Tapsell API that we want to log the impression for.
     */
    @JvmStatic
    fun onNativeAdImpression(billboardAdId: String?) {
        // Null ids return before the component lookup, so they never reach the throw below.
        billboardAdId ?: return
        TapsellInternals.getComponent(l0::class.java)
            ?.t()
            ?.let { billboardManager ->
                val eventStateMap = billboardManager.b.v
                // The first call for an id creates and stores its state, so later calls find the
                // same one.
                val lifecycleState = eventStateMap[billboardAdId] ?: LifecycleState()
                    .also { eventStateMap.put(billboardAdId, it) }

                // Only the first call per ad id reaches the impression consumer, so repeated calls
                // never report duplicates.
                if (lifecycleState.isCompleted.not()) {
                    Tlog.trace("Billboard", "Show", "Triggering ad impression")
                    billboardManager.b.c.accept(billboardAdId)
                }
                // Marks the state after the first report, making every later call skip the
                // impression.
                lifecycleState.complete()
            } ?: throw TapsellException("Unable to obtain Tapsell Billboard component in unity API class.")
    }

    /**
     * Must be called when showing the onBoard ad fails.
     *
     * @param billboardAdId The id of the onBoard ad provided by Tapsell API that failed to show.
     * @param error The error message which corresponds to the exception that might have happened.
     */
    @JvmStatic
    fun onNativeAdImpressionFailure(billboardAdId: String?, error: String?) {
        billboardAdId ?: return
        TapsellInternals.getComponent(l0::class.java)
            ?.t()
            ?.let { billboardManager ->
                Tlog.trace("Billboard", "Show", "Triggering ad show failure")
                // A null error is sent as an empty string, so the failure is still reported.
                billboardManager.b.j.accept(e2(billboardAdId, error ?: ""))
            } ?: throw TapsellException("Unable to obtain Tapsell Billboard component in unity API class.")
    }

}
