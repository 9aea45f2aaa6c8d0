/* Stand-in for RxAndroid's main-thread scheduler, under the obfuscated name the code calls: work runs on the main looper. */
package rx.a.b;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class a {
    private static final Scheduler MAIN = Schedulers.from(new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    });

    public static Scheduler a() {
        return MAIN;
    }
}
