// Stand-in for Fabric's start call (Fabric.with(context, kits...)) that sets up crash reporting;
// it logs the kits it is given.
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class CrashReporterSetup {

    public static void initialize(Context context, Object... kits) {
        Log.i("CrashReporter(stand-in)", "initialize " + context.getPackageName() + " with " + Arrays.toString(kits));
    }
}
