// Stand-in for the sign-in SDK's login button (outside code).
package com.linecorp.linesdk.widget

import android.content.Context
import android.view.View
import android.widget.Button

class LoginButton(context: Context) : Button(context) {
    companion object {
        @JvmStatic
        fun e(button: LoginButton, listener: View.OnClickListener, view: View) = listener.onClick(view)
    }
}
