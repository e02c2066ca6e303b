/*
 * Maps positions in a list that mixes content with ads. Ads sit at startOffset and then every
 * interval + 1 positions, at most limit of them. With offset 0, interval 10 and a limit of at
 * least 3, ads occupy 0, 11 and 22, and position 5 maps to content index 4.
 */
package com.jalrito.advertisement.paging;

public class AdLayout {
    protected ItemSource source;
    protected int interval;
    protected int offset = 0;
    protected int limit;

    public AdLayout(ItemSource source) {
        this.source = source;
    }

    public boolean isAdPosition(int position) {
        return isAlignedToInterval(position) && isWithinAds(position);
    }

    public int toAdIndex(int position) {
        int index = position >= getStartOffset() ? (position - getStartOffset()) / (getInterval() + 1) : -1;
        return index;
    }

    public int getAdCount() {
        // One ad at startOffset plus one per further interval content items, capped by limit: 25
        // items, offset 0 and interval 10 give 25 / 10 + 1 = 3.
        int count = Math.max(0, source.getCount() > 0 && source.getCount() >= getStartOffset() + 1 ? (source.getCount() - getStartOffset()) / getInterval() + 1 : 0);
        return Math.min(count, getLimit());
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getInterval() {
        return interval;
    }

    public int getStartOffset() {
        return getOffset() > 0 ? getOffset() : 0;
    }

    public int toContentIndex(int position) {
        int ads = getAdCount();
        // Positions before startOffset give ad index -1, so nothing is subtracted.
        return position - Math.min(toAdIndex(position) + 1, ads);
    }

    public boolean isWithinAds(int position) {
        int ad = toAdIndex(position);
        return position >= getStartOffset() && ad >= 0 && ad < getLimit();
    }

    public boolean isAlignedToInterval(int position) {
        return (position - getStartOffset()) % (getInterval() + 1) == 0;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
