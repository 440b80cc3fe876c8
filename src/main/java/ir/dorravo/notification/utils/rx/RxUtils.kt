package ir.dorravo.notification.utils.rx

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import ir.dorravo.internal.log.Mlog

/** Subscribes, logging an error under the tag instead of passing it on. */
internal fun Completable.justDo(tag: String, onComplete: () -> Unit = {}): Disposable =
    subscribe(onComplete) { Mlog.error(tag, it) }

internal fun <T> Observable<T>.justDo(tag: String, onEvent: (T) -> Unit = {}): Disposable =
    subscribe(onEvent) { Mlog.error(tag, it) }
