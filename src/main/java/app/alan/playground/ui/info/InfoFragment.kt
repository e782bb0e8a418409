/*
 * Builds the info screen once its view exists: a back button that pops the navigation stack, email
 * and phone actions, social icons that send ACTION_VIEW intents for their URLs, and a text block
 * whose clickable spans open a website or navigate to the web view with a survey Project. It also
 * shows the build's version name and code. Views are looked up in onActivityCreated, which runs
 * after onCreateView has inflated info_fragment, so every requireView() call there finds a view.
 * Each tap hands control to another app or to the navigation controller; the fragment keeps no
 * state of its own.
 */
package app.alan.playground.ui.info

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.alan.playground.BuildConfig
import app.alan.playground.R
import app.alan.playground.network.model.Project

/**
 * Silences the deprecation warning for onActivityCreated, which this class overrides.
 */
@Suppress("DEPRECATION")
class InfoFragment : Fragment() {
    /**
     * Runs after onCreateView has returned the inflated layout, so requireView() does not throw
     * here; the listeners are set again each time the view is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val back = requireView().findViewById<ImageView>(R.id.back)
        back.setOnClickListener {
            findNavController().popBackStack()
        }

        val mail = requireView().findViewById<LinearLayout>(R.id.info_mail_layout)
        mail.setOnClickListener {
            // ACTION_SENDTO with a bare mailto: URI narrows the handlers to email apps, while the
            // recipient and subject travel as extras.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@playground.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Voice playground feedback")
            // The chooser asks the user to pick the email app on every tap.
            startActivity(Intent.createChooser(emailIntent, "Send Email"))
        }

        val phone = requireView().findViewById<LinearLayout>(R.id.info_phone_layout)
        phone.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call, so no call permission is needed.
            val call = Intent(Intent.ACTION_DIAL)
            call.data = Uri.parse("tel:+15550100100")
            startActivity(call)
        }

        val twitter = requireView().findViewById<ImageView>(R.id.twitter_icon)
        twitter.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/playgroundapp"))
            startActivity(intent)
        }

        val linked = requireView().findViewById<ImageView>(R.id.linked_icon)
        linked.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://linkedin.com/company/playgroundapp"))
            startActivity(intent)
        }

        val facebook = requireView().findViewById<ImageView>(R.id.facebook_icon)
        facebook.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/playgroundapp/"))
            startActivity(intent)
        }

        val instagram = requireView().findViewById<ImageView>(R.id.instagramm_icon)
        instagram.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/playgroundapp/"))
            startActivity(intent)
        }

        val youtube = requireView().findViewById<ImageView>(R.id.youtube_icon)
        youtube.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/PLAYGROUND_CHANNEL_ID"))
            startActivity(intent)
        }

        // LinkMovementMethod makes the ClickableSpans set below react to taps; without it they
        // would draw but ignore touches.
        val textView = requireView().findViewById<TextView>(R.id.text).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        val spannable = SpannableStringBuilder().apply {
            append("This is a companion for ")
            // This overload from InfoSpans appends the words and gives them color, size and the
            // tap action in one step.
            append(requireContext(), "Voice Studio", R.color.cerulean_blue, R.dimen.text_size) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://playground.example/"))
                startActivity(intent)
            }
            append(" where you can view and use voice with your projects.\n")
            append("\nFeedback can be submitted ")
            append(requireContext(), "here", R.color.cerulean_blue, R.dimen.text_size) {
                // Navigates to the web view with a Project built here and no qrResult.
                findNavController().navigate(
                    InfoFragmentDirections.actionInfoFragmentToWebViewFragment(
                        Project("Survey", "", "", "", "YOUR_SURVEY_PROJECT_KEY/prod")
                    )
                )
            }
            append(" in\u00a0our voice customer survey.")
        }

        textView.text = spannable

        // The version label comes from BuildConfig, not from the installed package.
        requireView().findViewById<TextView>(R.id.version_name).text =
            "${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})"
    }

    /**
     * Inflates without attaching to container; the fragment manager adds the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.info_fragment, container, false)
    }
}
