// Stand-in for the Tapsell mediation consent contract of an adapter, part of an ad service not rebuilt here.
package ir.tapsell.mediation.gdpr

import android.app.Activity

abstract class AdapterGdprManager<T> {
    abstract fun setUserConsent(activity: Activity?, consent: Boolean)
}
