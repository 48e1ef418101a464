// Stand-in for the analytics service: it logs each page.
package analytics;

import android.util.Log;

public class PageTracker {

    public static void send(String page) {
        Log.i("analytics", page);
    }
}
