// Stand-in for the Tapsell mediation core's exception, part of an ad service not rebuilt here.
package ir.tapsell.internal

class TapsellException(message: String) : RuntimeException(message)
