package com.velvovik.internal.mediation;

/**
 * A list of mediation units of one round (the waterfall or the bidding auction). The other names
 * the files call are the same calls.
 */
public interface AdUnitList extends ResponseHandler {
    int getSize();

    MediationAdUnit getTask(int index);

    void notifyLosses(MediationAdUnit winner);

    void selectWinner(MediationAdUnit winner, MediationAdUnit second);

    void onTaskReady(MediationAdUnit task, boolean success);

    default int size() {
        return getSize();
    }

    default void notifyLoss(MediationAdUnit winner) {
        notifyLosses(winner);
    }

    default void notifyWon(MediationAdUnit winner, MediationAdUnit second) {
        selectWinner(winner, second);
    }

    /**
     * A load result goes to onTaskReady, so an implementer writes only that one.
     */
    @Override
    default void onLoadResult(MediationAdUnit unit, boolean success) {
        onTaskReady(unit, success);
    }
}
