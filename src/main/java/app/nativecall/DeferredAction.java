package app.nativecall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import background.BackgroundExecutorHolder;

import controller.StartController;
import controller.StartableTask;

import executor.ExecutorHolder;

import jp.nekodeau.nekodeau.NekoFirebaseReceiver;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.time.AbstractLongTimeSource;

import tasks.NotImplementedRunnable;

/**
 * The mode picks the action, and the value must have the type that mode casts it to.
 */
public final class DeferredAction implements Function0 {
    public final int mode;
    public final Object value;

    public DeferredAction(Object obj, int i) {
        this.mode = i;
        this.value = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.mode;
        Object obj = this.value;
        switch (i) {
            case 0:
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) obj;
                // Touches the static field; the value is not used.
                int receiverFlag = NekoFirebaseReceiver.receiverFlag;
                // A PendingResult may be finished only once (a second call throws
                // IllegalStateException), so mode 0 must be invoked at most once.
                pendingResult.finish();
                return Unit.INSTANCE;
            case 1:
                StartController controller = (StartController) obj;
                // The task starts only while the controller is active; a null task is skipped.
                if (controller.active) {
                    StartableTask firebaseAuth = controller.task;
                    if (firebaseAuth != null) {
                        firebaseAuth.start();
                    }
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            case 2:
                return AbstractLongTimeSource.a((AbstractLongTimeSource) obj);
            case 3:
                ExecutorHolder holder = (ExecutorHolder) obj;
                // The runnable is queued on the holder's own executor instead of running on the
                // caller's thread.
                holder.getExecutor().execute(new NotImplementedRunnable(holder, 1));
                return Unit.INSTANCE;
            case 4:
                BackgroundExecutorHolder backgroundHolder = (BackgroundExecutorHolder) obj;
                backgroundHolder.getExecutor().execute(new NotImplementedRunnable(backgroundHolder, 3));
                return Unit.INSTANCE;
            default:
                Activity this_bringToForeground = (Activity) obj;
                Intent launchIntent = this_bringToForeground.getPackageManager().getLaunchIntentForPackage(this_bringToForeground.getPackageName());
                if (launchIntent != null) {
                    // Clears the package restriction; the component set on the launch intent still
                    // selects the activity.
                    launchIntent.setPackage(null);
                }
                if (launchIntent != null) {
                    // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP; setFlags replaces every flag the
                    // launch intent already carried.
                    launchIntent.setFlags(67108864);
                }
                this_bringToForeground.startActivity(launchIntent);
                return Unit.INSTANCE;
        }
    }
}
