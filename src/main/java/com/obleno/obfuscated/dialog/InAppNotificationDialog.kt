/*
 * Builds and shows a full-screen in-app notification dialog entirely in code from
 * InAppNotificationParams: a tinted backdrop around a card holding a title, a media web view, body
 * text and buttons. Every view is created and styled in onCreate, so the lateinit view fields can
 * only be read after the dialog has been created. Colors from the params are used only when they
 * match the six-digit hex pattern, and otherwise fall back to fixed defaults. Each button reports
 * clicks through InAppButtonClickListener to the Callback given to setListener, which the dialog
 * holds only weakly.
 */
package com.obleno.obfuscated.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.obleno.interactivead.internal.model.InAppNotificationParams
import java.lang.ref.WeakReference
import java.util.regex.Pattern

/**
 * The translucent, title-less, full-screen theme lets the backdrop drawn by notificationContainer
 * cover the activity beneath.
 */
class InAppNotificationDialog(activity: Activity, private val params: InAppNotificationParams) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    /**
     * These views are assigned only in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationContainer: LinearLayout
    lateinit var notificationSmallContainer: LinearLayout
    lateinit var titleTextView: TextView
    lateinit var mediaWebView: WebView
    lateinit var contentTextView: TextView
    lateinit var buttonContainer: LinearLayout

    interface Callback {
        fun onDismiss()
        fun onButtonClick(id: Int)
    }

    /**
     * Weak, so the dialog does not keep the callback alive; once it is collected, or if none was
     * set, button clicks do nothing.
     */
    internal var listener: WeakReference<Callback>? = null

    fun setListener(listener: Callback) {
        this.listener = WeakReference(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Must run before setContentView below, since window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and touches outside the card do not close the dialog.
        setCancelable(false)

        notificationContainer = LinearLayout(context).apply {
            setPadding(40, 40, 40, 40)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            gravity = Gravity.CENTER
        }

        notificationSmallContainer = LinearLayout(context).apply {
            // Looks up the card background by name in the host app's own package, so that app must
            // provide a drawable named small_container_background; the styling below only applies
            // when it inflates to a GradientDrawable, as a shape drawable does.
            val resourceId = context.resources.getIdentifier(
                "small_container_background", "drawable",
                context.packageName)
            this.background = ContextCompat.getDrawable(context, resourceId)
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        notificationContainer.addView(notificationSmallContainer)

        titleTextView = TextView(context).apply {
            setPadding(10, 40, 10, 20)
            gravity = Gravity.CENTER
        }

        mediaWebView = WebView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(50, 20, 50, 20) }
        }

        contentTextView = TextView(context).apply {
            setPadding(50, 20, 50, 40)
        }

        buttonContainer = LinearLayout(context)

        notificationSmallContainer.addView(titleTextView)
        notificationSmallContainer.addView(mediaWebView)
        notificationSmallContainer.addView(contentTextView)
        notificationSmallContainer.addView(buttonContainer)

        this.setContentView(notificationContainer)

        // Transparency comes separately from backdropAlpha, which must lie in 0..1 because
        // ColorUtils rejects alpha outside 0..255; for example, 0.5 gives (0.5*255).toInt() = 127.
        val backdropColor = Color.parseColor(if (hexColorPattern.matcher(params.layout.backdropColor).matches()) params.layout.backdropColor else "#000000")
        notificationContainer.setBackgroundColor(ColorUtils.setAlphaComponent(backdropColor, (params.layout.backdropAlpha * 255).toInt()))

        val backgroundColor = Color.parseColor(if (hexColorPattern.matcher(params.layout.backgroundColor).matches()) params.layout.backgroundColor else "#3E80A4")
        val backgroundColorWithAlpha = ColorUtils.setAlphaComponent(backgroundColor, (params.layout.alpha * 255).toInt())
        // The border color stays a string and is parsed again for the card stroke and for every
        // button stroke.
        val borderColor = if (hexColorPattern.matcher(params.layout.borderColor).matches()) params.layout.borderColor else "#4C91B8"

        val background: Drawable? = notificationSmallContainer.background
        if (background is GradientDrawable) {
            val roundness = params.layout.roundCorners.toFloat()
            background.setColor(backgroundColorWithAlpha)
            background.cornerRadius = roundness
            // A null borderWidth gives a zero-width stroke, so the card has no visible border.
            background.setStroke(params.layout.borderWidth?.toInt() ?: 0, Color.parseColor(borderColor))
        }

        // Without a title, the TextView stays empty but keeps its padding in the card.
        params.title?.let {
            titleTextView.text = it.text
            val color = if (hexColorPattern.matcher(it.color).matches()) it.color else "#FFFFFF"
            titleTextView.setTextColor(Color.parseColor(color))
        }

        mediaWebView.apply {
            settings.apply {
                loadWithOverviewMode = true
                useWideViewPort = true
            }
            webViewClient = WebViewClient()
        }

        params.media?.let {
            // A null media or url skips loading, and any exception from loadUrl is ignored, so the
            // web view may stay blank.
            try {
                it.url?.let { url -> mediaWebView.loadUrl(url) }
            } catch (_: Exception) {}
        }

        params.inAppText?.let {
            contentTextView.apply {
                visibility = View.VISIBLE
                text = it.content
                // The size is in scaled pixels, the unit of TextView's float textSize setter.
                textSize = it.size.toFloat()
                val color = if (hexColorPattern.matcher(it.color).matches()) it.color else "#FFFFFF"
                setTextColor(Color.parseColor(color))
                // Any other alignment string, including a differently cased one, falls back to
                // FILL_HORIZONTAL.
                gravity = when (it.alignment) {
                    "left" -> Gravity.START
                    "center" -> Gravity.CENTER
                    "right" -> Gravity.END
                    else -> Gravity.FILL_HORIZONTAL
                }
            }
        }

        // Build the buttons
        val buttonViews = mutableListOf<Button>()
        buttonContainer.removeAllViews()

        params.buttons.forEachIndexed { index, buttonToAdd ->
            val btn = Button(context).apply {
                text = buttonToAdd.text
                val resourceId = context.resources.getIdentifier("button_background", "drawable",
                    context.packageName)
                val buttonDrawable = ContextCompat.getDrawable(context, resourceId)

                val roundness = params.layout.roundCorners.toFloat()

                (buttonDrawable?.mutate() as? GradientDrawable)?.let {
                    it.setStroke(1, Color.parseColor(borderColor))

                    // The cornerRadii pairs run top-left, top-right, bottom-right, bottom-left.
                    // With three or more buttons stacked in a column, only the last one rounds
                    // both bottom corners to match the card.
                    if (params.buttons.size > 2) {
                        if (index == params.buttons.size - 1) {
                            (it.mutate() as GradientDrawable).cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, roundness, roundness, roundness, roundness) // bottom only
                        }
                    }
                    else {
                        // With side-by-side buttons, the first rounds only its bottom-left corner
                        // and the second only its bottom-right, so together they follow the card's
                        // lower edge.
                        if (index == 0) {
                            (it.mutate() as GradientDrawable).cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, roundness, roundness) // bottom-left only
                        }
                        else if (index == 1) {
                            (it.mutate() as GradientDrawable).cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, roundness, roundness, 0f, 0f) // bottom-right only
                        }
                    }
                }
                this.background = buttonDrawable

                setPadding(45, 45, 45, 45)
                setTextColor(Color.parseColor(if (hexColorPattern.matcher(buttonToAdd.color).matches()) buttonToAdd.color else "#FFFFFF"))
                // Passes the dialog so the listener can reach its weak Callback at click time.
                setOnClickListener(InAppButtonClickListener(buttonToAdd, this@InAppNotificationDialog, index, buttonViews))
            }
            buttonViews.add(btn)
        }

        buttonContainer.apply {
            // Each button gets weight 1 of a sum equal to the count, so the buttons share the
            // space equally; for example, two buttons in a row each take half the width.
            weightSum = buttonViews.size.toFloat()
            // Fewer than three buttons sit in a row and three or more in a column, matching the
            // corner choices above.
            orientation = if (buttonViews.size < 3) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

            val btnLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f)

            buttonViews.forEach {
                it.layoutParams = btnLayoutParams
                addView(it)
            }
        }
    }

    companion object {
        /**
         * Matches exactly # followed by six hex digits; short forms such as #FFF and eight-digit
         * ARGB strings do not match and get the default color.
         */
        private val hexColorPattern = Pattern.compile("^#([A-Fa-f0-9]{6})$")
    }
}
