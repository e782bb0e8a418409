package app.alan.playground

import androidx.fragment.app.Fragment

/**
 * A screen that reaches the Alan button through its activity.
 */
open class BaseFragment : Fragment() {
    fun getAlanInterface(): AlanInterface? = activity as? AlanInterface
}
