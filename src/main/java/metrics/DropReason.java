package metrics;

/**
 * Why events were dropped, with the number the store keeps for it.
 */
public enum DropReason {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1);

    public final int number;

    DropReason(int number) {
        this.number = number;
    }

    /**
     * A number with no constant falls back to REASON_UNKNOWN, so 7 gives REASON_UNKNOWN.
     */
    public static DropReason forNumber(int number) {
        for (DropReason reason : values()) {
            if (reason.number == number) {
                return reason;
            }
        }
        return REASON_UNKNOWN;
    }
}
