/*
 * Holds one snapshot of an account's storage quota: the total, used, free and soft-deleted amounts
 * plus an unlimited flag. The two constructors derive the missing amount in different ways. The
 * deprecated one computes used as quota minus free. The other computes free as quota minus used,
 * or sets free to -1 when unlimited. Equality and hashing cover all five fields.
 */
package com.gallavio.client.account;

public class AccountQuota {
    private static final Long UNLIMITED_QUOTA_SIZE = Long.MAX_VALUE;
    private long quota;
    private long free;
    private long softdeleted;
    private long used;
    private boolean isUnlimited;

    @Deprecated
    public AccountQuota(long quota, long free, long softdeleted) {
        this.quota = quota;
        this.free = free;
        this.softdeleted = softdeleted;
        this.used = quota - free;
        // The quota counts as unlimited only when it equals Long.MAX_VALUE; the Long constant is
        // unboxed for this comparison.
        this.isUnlimited = quota == UNLIMITED_QUOTA_SIZE;
    }

    public AccountQuota(long quota, long used, long softdeleted, boolean isUnlimited) {
        this.quota = quota;
        this.used = used;
        this.softdeleted = softdeleted;
        this.isUnlimited = isUnlimited;

        // Example: quota 1000 and used 300 give free 700. An unlimited quota gives free -1,
        // whatever quota and used hold.
        if(isUnlimited) {
            free = -1;
        } else {
            free = quota - used;
        }
    }

    public long getQuota() {
        return quota;
    }

    @Deprecated
    public long getFree() {
        return free;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    public long getUsed() {
        return used;
    }

    public long getSoftdeleted() {
        return softdeleted;
    }

    @Override
    public String toString() {
        return "Quota:" + quota + " Free:" + free + " Used: " + used + " isUnlimited: " + isUnlimited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountQuota that = (AccountQuota) o;

        if (quota != that.quota) return false;
        if (free != that.free) return false;
        if (softdeleted != that.softdeleted) return false;
        if (isUnlimited != that.isUnlimited) return false;
        return used == that.used;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier hash, folding each long's high and low halves together,
        // over the same fields that equals compares.
        int result = (int) (quota ^ (quota >>> 32));
        result = 31 * result + (int) (free ^ (free >>> 32));
        result = 31 * result + (int) (softdeleted ^ (softdeleted >>> 32));
        result = 31 * result + (isUnlimited ? 1 : 0);
        result = 31 * result + (int) (used ^ (used >>> 32));
        return result;
    }
}
