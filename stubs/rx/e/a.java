/* Stand-in for the obfuscated name under which the code calls RxJava 1's Schedulers: b() is the io scheduler. */
package rx.e;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class a {
    public static Scheduler b() {
        return Schedulers.io();
    }
}
