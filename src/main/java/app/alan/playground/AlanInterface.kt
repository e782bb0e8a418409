/*
 * Lets fragments drive the Alan button held by the hosting activity: connecting it, showing and
 * hiding it, reacting to fragment lifecycle, and one command and one options callback.
 */
package app.alan.playground

import com.valratro.alansdk.AlanConfig
import com.valratro.alansdk.events.EventOptions

import org.json.JSONObject

interface AlanInterface {
    fun connect(alanConfig: AlanConfig)

    fun showButton()

    fun hideButton()

    fun onAlanFragmentStart()

    fun onAlanFragmentStop()

    fun onAlanFragmentDestroy()

    fun registerCommandCallback(callback: (JSONObject) -> Unit)

    fun registerOptionsCallback(callback: (EventOptions) -> Unit)
}
