/*
 * Shows the list of projects loaded by MainViewModel and sends the user to other screens. In
 * onActivityCreated it gets the view model and builds the adapter. The adapter's item callback
 * navigates to the web view with the tapped project. It attaches the adapter to the list and
 * observes the project LiveData to refill it. It also wires the info and scan buttons. onStart
 * then asks for a fetch, which runs after the observer is in place because onActivityCreated comes
 * first.
 */
package app.alan.playground.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alan.playground.R
import com.valratro.alansdk.Alan

class MainFragment : Fragment() {

    companion object {
        fun newInstance() = MainFragment()
    }

    private lateinit var viewModel: MainViewModel

    private lateinit var adapter: ProjectsAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.main_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // and its LiveData survive configuration changes.
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        adapter = ProjectsAdapter(requireContext()) { project ->
            findNavController().navigate(
                MainFragmentDirections.actionMainFragmentToWebViewFragment(project)
            )
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.project_list)
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.project_list).adapter = adapter

        // Using viewLifecycleOwner ties the observer to the fragment's view, so it stops when the
        // view is destroyed and is not stacked up on each recreation.
        viewModel.projects.observe(
            viewLifecycleOwner,
            Observer { projects ->
                adapter.setItems(projects)
            }
        )

        requireView().findViewById<ImageView>(R.id.info).setOnClickListener {
            findNavController().navigate(
                R.id.action_mainFragment_to_infoFragment
            )
        }

        requireView().findViewById<Button>(R.id.scan_button).setOnClickListener {
            // The scanner is opened against the hosting activity, not the fragment.
            Alan.openQRScanner(requireActivity())
        }


        // Header taps are consumed without any action.
        requireView().findViewById<ImageView>(R.id.header).setOnClickListener {
        }
    }

    override fun onStart() {
        super.onStart()
        // Fetching on every start reloads the list each time the screen becomes visible again, for
        // example after returning from another screen.
        viewModel.fetchProjects()
    }

}
