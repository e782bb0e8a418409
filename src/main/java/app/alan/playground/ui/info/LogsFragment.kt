/*
 * Full-screen dialog that shows log text read from AlanLogger's file. A segmented control switches
 * between BASIC level on segment 0, which is selected at start, and EVENTS level on any other
 * segment. Each tap rereads the file, so the text reflects the file at that moment rather than a
 * cached copy. The layout is inflated in onCreateView, views are wired in onViewCreated, and
 * onResume stretches the dialog window to the parent's full width and height. The close icon
 * dismisses the dialog.
 */
package app.alan.playground.ui.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.alan.playground.R
import com.valratro.alansdk.logging.AlanLogger
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentClickListener

@Suppress("DEPRECATION")
class LogsFragment: DialogFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.text).text = AlanLogger.readLogsFromFile(AlanLogger.LogLevel.BASIC)
        // Selects segment 0 to match the BASIC text set just above; the click listener is added
        // afterwards, so this selection does not trigger a reload.
        requireView().findViewById<SegmentedControl>(R.id.switch_button).setSelectedSegment(0)
        requireView().findViewById<SegmentedControl>(R.id.switch_button).addOnSegmentClickListener(object : OnSegmentClickListener{
            override fun onSegmentClick(segmentViewHolder: SegmentViewHolder) {
                // Column 0 shows BASIC; every other column falls through to EVENTS.
                if (segmentViewHolder.column == 0) {
                    requireView().findViewById<TextView>(R.id.text).text =
                        AlanLogger.readLogsFromFile(AlanLogger.LogLevel.BASIC)
                } else {
                    requireView().findViewById<TextView>(R.id.text).text =
                        AlanLogger.readLogsFromFile(AlanLogger.LogLevel.EVENTS)
                }
            }

        })
        requireView().findViewById<ImageView>(R.id.logs_close).setOnClickListener {
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_logs, container, false)
    }

    /**
     * The dialog and its window exist by onResume; both are taken as non-null, and the double-bang
     * operators throw if either is missing.
     */
    override fun onResume() {
        super.onResume()
        val params = dialog!!.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        // Assigning the attributes back is what applies the new width and height to the window.
        dialog!!.window!!.attributes = params
    }
}
