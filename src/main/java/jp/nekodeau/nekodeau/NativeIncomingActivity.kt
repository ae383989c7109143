/*
 * Shows an incoming call: it reads the call JSON from its intent and wires the accept and decline
 * buttons to ClickAction.
 */
package jp.nekodeau.nekodeau

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.nativecall.ClickAction
import org.json.JSONObject

class NativeIncomingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_incoming)
        val call = JSONObject(intent.getStringExtra(NativeCallService.EXTRA_CALL)!!)
        // Both listeners share the same call object; only the kind argument, 0 for accept and 1
        // for decline, tells them apart.
        findViewById<View>(R.id.accept_button).setOnClickListener(ClickAction(this, call, 0))
        findViewById<View>(R.id.decline_button).setOnClickListener(ClickAction(this, call, 1))
    }
}
