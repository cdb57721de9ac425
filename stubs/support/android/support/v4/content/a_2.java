// Stand-in for the support library's permission checker (obfuscated as a_2): hands on to
// Context.checkPermission for this process.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
