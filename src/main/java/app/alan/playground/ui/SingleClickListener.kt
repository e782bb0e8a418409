/*
 * Debounces clicks: the wrapped listener runs only when 200 ms have passed since the last accepted
 * click of any instance.
 */
package app.alan.playground.ui

import android.view.View

class SingleClickListener(private val onClickListener: View.OnClickListener) : View.OnClickListener {

    constructor(listener: (View) -> Unit): this(object : View.OnClickListener {
        override fun onClick(view: View) {
            listener(view)
        }
    })

    companion object {
        private const val DELAY_MILLIS = 200L
        private var previousClickTimeMillis = 0L
    }

    override fun onClick(view: View) {
        val newClickTimeMillis = System.currentTimeMillis()
        // Save click only in case of valid time interval.
        if (newClickTimeMillis >= previousClickTimeMillis + DELAY_MILLIS) {
            previousClickTimeMillis = newClickTimeMillis
            onClickListener.onClick(view)
        }
    }
}
