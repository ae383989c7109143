/*
 * Runs one deferred step chosen by the mode code, casting value to the type that mode needs. Mode
 * 0 finishes a broadcast's PendingResult, 1 starts a StartController's task while the controller
 * is active, and 2 returns whatever AbstractLongTimeSource.a yields. Modes 3 and 4 post a
 * NotImplementedRunnable to the holder's executor, and any other code relaunches the app's own
 * launcher activity. Every branch but 2 returns Unit.INSTANCE, the value a Kotlin Function0 caller
 * expects when there is no result.
 */
package app.nativecall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import background.BackgroundExecutorHolder;

import controller.StartController;
import controller.StartableTask;

import executor.ExecutorHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.time.AbstractLongTimeSource;

import tasks.NotImplementedRunnable;

public final class DeferredAction implements Function0 {
    public final int mode;
    public final Object value;

    public DeferredAction(Object value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.value;
                // Finishing the pending result tells the system the asynchronous broadcast work is
                // over.
                pendingResult.finish();
                return Unit.INSTANCE;
            case 1:
                StartController controller = (StartController) this.value;
                // An inactive controller, or an active one with no task, leaves nothing to start.
                if (controller.active) {
                    StartableTask task = controller.task;
                    if (task != null) {
                        task.start();
                    }
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            case 2:
                return AbstractLongTimeSource.a((AbstractLongTimeSource) this.value);
            case 3:
                ExecutorHolder holder = (ExecutorHolder) this.value;
                holder.getExecutor().execute(new NotImplementedRunnable(holder, 1));
                return Unit.INSTANCE;
            case 4:
                BackgroundExecutorHolder backgroundHolder = (BackgroundExecutorHolder) this.value;
                backgroundHolder.getExecutor().execute(new NotImplementedRunnable(backgroundHolder, 3));
                return Unit.INSTANCE;
            default:
                Activity activity = (Activity) this.value;
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, hence the null checks below.
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (launchIntent != null) {
                    launchIntent.setPackage(null);
                }
                // With CLEAR_TOP, an existing instance of the launcher activity is brought forward
                // by finishing the activities above it.
                if (launchIntent != null) {
                    // setFlags replaces every flag the launch intent already carried.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                activity.startActivity(launchIntent);
                return Unit.INSTANCE;
        }
    }
}
