/*
 * Top-level shape of playground-config.json: a host, an info project and the list of projects.
 */
package app.alan.playground.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ProjectsResponse(
        @SerializedName("host")
        val host: String,
        @SerializedName("info")
        val info: Project,
        @SerializedName("projects")
        val projects: List<Project>
) : Serializable
