/*
 * Immutable value that summarises playback over zones: counts of active, error and buffering
 * zones, the number of sync groups, and playing and paused flags. equals, hashCode and toString
 * cover all six fields, so two instances with equal fields compare as equal.
 */
package app.playback;

/**
 * Playback state summarized over all zones.
 */
public final class MultiZonePlaybackState {
    public final int activeZoneCount;
    public final int bufferingZoneCount;
    public final int errorZoneCount;
    /**
     * Always false, because the only constructor sets it to false and takes no parameter for it.
     */
    public final boolean isPaused;
    public final boolean isPlaying;
    public final int syncGroupCount;

    /**
     * The playing flag is the last parameter, after the four counts, and the error count comes
     * before the buffering count.
     */
    public MultiZonePlaybackState(int activeZoneCount, int errorZoneCount, int bufferingZoneCount, int syncGroupCount, boolean isPlaying) {
        this.isPlaying = isPlaying;
        this.isPaused = false;
        this.activeZoneCount = activeZoneCount;
        this.errorZoneCount = errorZoneCount;
        this.bufferingZoneCount = bufferingZoneCount;
        this.syncGroupCount = syncGroupCount;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MultiZonePlaybackState)) {
            return false;
        }
        MultiZonePlaybackState other = (MultiZonePlaybackState)object;
        // The two flags are compared first and then the four counts; the first mismatch returns
        // false.
        if (this.isPlaying != other.isPlaying) {
            return false;
        }
        if (this.isPaused != other.isPaused) {
            return false;
        }
        if (this.activeZoneCount != other.activeZoneCount) {
            return false;
        }
        if (this.errorZoneCount != other.errorZoneCount) {
            return false;
        }
        if (this.bufferingZoneCount != other.bufferingZoneCount) {
            return false;
        }
        return this.syncGroupCount == other.syncGroupCount;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in the same order equals compares them: each step adds the next
        // field's hash and multiplies by 31, with int overflow wrapping. Equal states therefore
        // always produce equal hashes.
        int hash = Boolean.hashCode(this.isPlaying) * 31;
        int hash2 = (hash + Boolean.hashCode(this.isPaused)) * 31;
        hash = (hash2 + Integer.hashCode(this.activeZoneCount)) * 31;
        hash2 = (hash + Integer.hashCode(this.errorZoneCount)) * 31;
        int hash3 = (hash2 + Integer.hashCode(this.bufferingZoneCount)) * 31;
        int hash4 = Integer.hashCode(this.syncGroupCount);
        return hash3 + hash4;
    }

    @Override
    public final String toString() {
        return "MultiZonePlaybackState(isPlaying=" + this.isPlaying + ", isPaused=" + this.isPaused + ", activeZoneCount=" + this.activeZoneCount + ", errorZoneCount=" + this.errorZoneCount + ", bufferingZoneCount=" + this.bufferingZoneCount + ", syncGroupCount=" + this.syncGroupCount + ")";
    }
}
