/*
 * Gives view models a set of Rx subscriptions that are disposed together when the view model is
 * cleared.
 */
package app.alan.playground

import androidx.lifecycle.ViewModel

import io.reactivex.disposables.Disposable

open class DisposableViewModel : ViewModel() {
    protected val disposables = mutableSetOf<Disposable>()

    /**
     * A set, so connecting the same disposable twice keeps one entry.
     */
    protected fun connect(disposable: Disposable) {
        disposables.add(disposable)
    }

    protected fun disconnect(disposable: Disposable) {
        disposables.remove(disposable)
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    override fun onCleared() {
        super.onCleared()

        disposables.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }
}
