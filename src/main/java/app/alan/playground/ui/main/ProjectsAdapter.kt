/*
 * Feeds projects into a RecyclerView. It inflates item_project rows, and each row is bound through
 * ProjectViewHolder with the single callback given at construction. setItems replaces the
 * adapter's own copy of the list.
 */
package app.alan.playground.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.alan.playground.R
import app.alan.playground.network.model.Project

class ProjectsAdapter(
    context: Context,
    private val callback: (project: Project) -> Unit
) : RecyclerView.Adapter<ProjectViewHolder>() {

    /**
     * The inflater is taken from the context once at construction and reused for every row.
     */
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    val items = mutableListOf<Project>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val view = inflater.inflate(R.layout.item_project, parent, false)
        return ProjectViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        holder.bind(items[position], callback)
    }

    /**
     * The elements are copied into items, so later changes to the caller's list do not reach the
     * adapter. notifyDataSetChanged redraws every row, even when only some items changed.
     */
    fun setItems(data: List<Project>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }
}
