/*
 * Wraps an input future together with a timer: create schedules a callback on the executor and
 * hands the same callback to the input through j. The task keeps both the input and the timer
 * handle in fields. p, its cleanup step, passes a cancellation on to the input, stops the timer
 * and drops both references. n describes the input and any remaining delay.
 */
package unnamed;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DelayedFutureTask extends lxp {
    public y0q inputFuture;
    public ScheduledFuture timeoutFuture;

    public DelayedFutureTask(y0q inputFuture) {
        this.inputFuture = inputFuture;
    }

    public static ScheduledFuture getTimeoutFuture(DelayedFutureTask task) {
        return task.timeoutFuture;
    }

    // The passed future is ignored; the field is always cleared
    public static void clearTimeoutFuture(DelayedFutureTask task, ScheduledFuture future) {
        task.timeoutFuture = null;
    }

    public static y0q getInputFuture(DelayedFutureTask task) {
        return task.inputFuture;
    }

    public static y0q create(y0q input, long delay, TimeUnit timeUnit, ScheduledExecutorService executor) {
        DelayedFutureTask delayedFutureTask = new DelayedFutureTask(input);
        // One callback object serves both the scheduled timer and the input, so either source can
        // trigger it.
        s1q callback = new s1q(delayedFutureTask);
        // The delay argument is not used; the timeout is always 28500 units of timeUnit
        delayedFutureTask.timeoutFuture = executor.schedule(callback, 28500L, timeUnit);
        input.j(callback, zwp.INSTANCE);
        return delayedFutureTask;
    }

    @Override
    public final String n() {
        y0q input = this.inputFuture;
        ScheduledFuture timeout = this.timeoutFuture;
        if (input != null) {
            String str = "inputFuture=[" + input.toString() + "]";
            if (timeout != null) {
                long delay = timeout.getDelay(TimeUnit.MILLISECONDS);
                if (delay > 0) {
                    // The delay is in milliseconds and is shown only while it is still positive.
                    return str + ", remaining delay=[" + delay + "";
                }
            }
            return str;
        }
        return null;
    }

    @Override
    public final void p() {
        y0q input = this.inputFuture;
        // Only a qsp outcome in b counts as cancelled; its a flag is handed on to the input's
        // cancel.
        boolean cancelled = this.b instanceof qsp;
        if (cancelled && input != null) {
            Object state = this.b;
            input.cancel(state instanceof qsp && ((qsp) state).a);
        }
        ScheduledFuture timeout = this.timeoutFuture;
        if (timeout != null) {
            // cancel(false) stops a pending timer without interrupting a callback already running.
            timeout.cancel(false);
        }
        // Clearing both fields releases them, and after this n returns null.
        this.inputFuture = null;
        this.timeoutFuture = null;
    }
}
