/*
 * Loads the project list from the network and exposes it as LiveData. The request runs on the IO
 * scheduler and its result is handled on the main thread. Errors are only logged, and the
 * subscription is passed to connect from DisposableViewModel.
 */
package app.alan.playground.ui.main

import androidx.lifecycle.MutableLiveData
import app.alan.playground.DisposableViewModel
import app.alan.playground.network.AlanService
import app.alan.playground.network.model.Project
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class MainViewModel : DisposableViewModel() {

    /**
     * Holds no value until the first successful fetch, and a failed fetch keeps the previous list.
     */
    var projects = MutableLiveData<List<Project>>()

    fun fetchProjects() {
        AlanService.getApi().fetchProjects()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                projects.postValue(response.projects)
            }, { error ->
                Timber.e(error)
            })
            .let {
                connect(it)
            }
    }

    fun loadProject(project: Project) {
        TODO("not implemented")
    }
}
