/*
 * Shows the sign-in result in a modal dialog that can dial the given telephone number, then
 * re-enables the sign-in form and hides the progress bar.
 */
package com.talvino.pwa.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.talvino.pwa.R
import com.talvino.pwa.TalviNo

fun SignInActivity.showLoginResult(
    context: Context,
    resultTitle: String,
    resultMessage: String,
    telephoneNumber: String
) {
    // An empty message skips the dialog, but the form is still restored below.
    if (resultMessage.isNotEmpty()) {
        // With no number, the positive button gets the blank string and its click does nothing.
        val callOrBlank =
            if (telephoneNumber.isEmpty()) getString(R.string.blank) else getString(R.string.call)
        val ok = getString(R.string.ok)
        TalviNo.modalDialog(
            context, dialogTitle = resultTitle,
            dialogMessage = resultMessage,
            dialogPositiveText = callOrBlank,
            dialogNegativeText = ok,
            {
                if (telephoneNumber.isNotEmpty()) {
                    startActivity(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:$telephoneNumber")
                        )
                    )
                }
            }
        )
    }
    // Safe calls skip any of these views that the binding leaves null.
    signInActivityBinding.signInButton?.isEnabled = true
    signInActivityBinding.userName?.isEnabled = true
    signInActivityBinding.password?.isEnabled = true
    signInActivityBinding.progressBar?.visibility = View.INVISIBLE
}
