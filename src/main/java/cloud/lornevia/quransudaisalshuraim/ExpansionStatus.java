package cloud.lornevia.quransudaisalshuraim;

/**
 * The step a playlist manager request has reached. The names travel in broadcasts and in shared
 * preferences, so they must not be renamed.
 */
public enum ExpansionStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
