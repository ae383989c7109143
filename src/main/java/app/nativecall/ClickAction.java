/*
 * Handles a click by the action code fixed at construction. Code 0 sends the accept intent that
 * IncomingCallNotifier builds from the call's JSON data and then closes the incoming-call
 * activity, and code 1 does the same with the decline intent. Any other code hands the target
 * button, the payload listener and the clicked view to LoginButton.e. Target and payload are cast
 * per code, so callers must pair them to match.
 */
package app.nativecall;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.linecorp.linesdk.widget.LoginButton;

import jp.nekodeau.nekodeau.NativeIncomingActivity;

import org.json.JSONObject;

public final class ClickAction implements View.OnClickListener {
    public final int action;
    public final KeyEvent.Callback target;
    public final Object payload;

    public ClickAction(KeyEvent.Callback target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View view) {
        try {
            switch (this.action) {
                case 0:
                    Activity activity = (NativeIncomingActivity) this.target;
                    JSONObject data = (JSONObject) this.payload;
                    IncomingCallNotifier.createAcceptIntent(activity, data).send();
                    // Finishing only after send returns means a send that throws leaves the screen
                    // open.
                    activity.finish();
                    return;
                case 1:
                    Activity activity2 = (NativeIncomingActivity) this.target;
                    JSONObject data2 = (JSONObject) this.payload;
                    IncomingCallNotifier.createDeclineIntent(activity2, data2).send();
                    activity2.finish();
                    return;
                default:
                    LoginButton.e((LoginButton) this.target, (View.OnClickListener) this.payload, view);
                    return;
            }
        } catch (Throwable throwable) {
            // sneakyThrow throws by itself, so this outer throw is never reached; it only ends the
            // path without a return.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions from send() without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
