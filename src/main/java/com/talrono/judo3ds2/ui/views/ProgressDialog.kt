package com.talrono.judo3ds2.ui.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar

/**
 * A dialog that shows an indeterminate progress indicator while the app talks to its server.
 */
class ProgressDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user cannot close it with back or a touch outside; the app must dismiss it.
        setCancelable(false)
        setContentView(ProgressBar(context).apply { isIndeterminate = true })
    }
}
