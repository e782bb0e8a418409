/*
 * Extensions that install a SingleClickListener from either a View.OnClickListener or a Kotlin
 * lambda.
 */
package app.alan.playground.ui

import android.view.View

fun View.setOnSingleClickListener(l: View.OnClickListener) {
    setOnClickListener(SingleClickListener(l))
}

fun View.setOnSingleClickListener(l: (View) -> Unit) {
    setOnClickListener(SingleClickListener(l))
}
