/*
 * Fills one project row with its name and its icon image, and reports taps on the row.
 */
package app.alan.playground.ui.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.alan.playground.R
import app.alan.playground.network.model.Project
import com.bumptech.glide.Glide

class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(project: Project, callback: ((project: Project) -> Unit)?) {
        itemView.findViewById<TextView>(R.id.project_name).text = project.name
        // The icon URL is built by appending project.icon to a fixed asset path, and Glide loads
        // it into the logo view.
        Glide.with(itemView.context)
            .load("https://assets.example/${project.icon}")
            .into(itemView.findViewById<ImageView>(R.id.project_logo))

        // The listener is replaced on each bind, so a recycled row reports the project it
        // currently shows; with a null callback taps do nothing.
        itemView.setOnClickListener {
            callback?.invoke(project)
        }
    }
}
