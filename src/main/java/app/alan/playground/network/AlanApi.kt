/*
 * Declares the one call that fetches the playground config, resolved against the base URL from
 * PlaygroundApp.ENDPOINT.
 */
package app.alan.playground.network

import app.alan.playground.network.model.ProjectsResponse

import io.reactivex.Single

import retrofit2.http.GET

interface AlanApi {
    @GET("playground-config.json")
    fun fetchProjects(): Single<ProjectsResponse>
}
