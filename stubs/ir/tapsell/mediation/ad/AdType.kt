// Stand-in for the Tapsell mediation ad formats, part of an ad service not rebuilt here.
package ir.tapsell.mediation.ad

enum class AdType { REWARDED, INTERSTITIAL, APP_OPEN, BANNER }
