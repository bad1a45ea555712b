/*
 * Holds one challenge's flags and start time without checking them against each other;
 * InProgressChallenge decides which combinations happen.
 */
package com.privolia.bioauth;

class InProgressChallengeState {
    /**
     * True from the start, because a state is only created when a challenge begins.
     */
    private boolean mInProgress = true;
    private boolean mIsCancelled = false;
    private boolean mIsCompleted = false;
    private boolean mIsCleared = false;
    private long mStartTime = 0;

    public InProgressChallengeState() {
        super();
        // Wall-clock milliseconds since the epoch, which stateAsJson reports as startTime.
        mStartTime = System.currentTimeMillis();
    }

    public void setInProgress(boolean inProgress) {
        mInProgress = inProgress;
    }

    public void setIsCancelled(boolean isCancelled) {
        mIsCancelled = isCancelled;
    }

    public void setIsCompleted(boolean isCompleted) {
        mIsCompleted = isCompleted;
    }

    public void setIsCleared(boolean isCleared) {
        mIsCleared = isCleared;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public boolean isCleared() {
        return mIsCleared;
    }

    public long getStartTime() {
        return mStartTime;
    }
}
