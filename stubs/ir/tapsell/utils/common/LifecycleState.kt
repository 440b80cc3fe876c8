// Stand-in for the Tapsell core's one-way lifecycle flag, part of an ad service not rebuilt here.
package ir.tapsell.utils.common

class LifecycleState {
    @Volatile
    var isCompleted = false
        private set

    fun complete() {
        isCompleted = true
    }
}
