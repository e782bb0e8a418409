/*
 * Gson model of one playground project; Serializable, so MainNavDirections can put it in a bundle.
 */
package app.alan.playground.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Project(
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("image")
    val image: String,
    @SerializedName("key")
    val key: String
) : Serializable
