/*
 * Abstract ContentProvider base that keeps a private per-thread Boolean, inTransaction.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
