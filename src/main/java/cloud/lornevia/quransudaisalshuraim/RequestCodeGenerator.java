package cloud.lornevia.quransudaisalshuraim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so that pending intents that
 * differ only in their extras do not replace each other.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        // Starts at 1 and wraps to negative after Integer.MAX_VALUE. Codes are unique only within
        // one process.
        return lastCode.incrementAndGet();
    }
}
