// One banner of the banner list, carried to HostActivity as a Bundle.
package com.welbelor.mocaa.result;

import android.os.Bundle;

import java.util.Date;

public class MocaaBannerInfo {

    /**
     * All fields are final; a banner is only rebuilt, never changed.
     */
    private final int bannerId;
    private final String bannerCode;
    private final String bannerType;
    private final String bannerName;
    private final String content;
    private final String link;
    private final Date startAt;
    private final Date endAt;
    private final boolean isCloseCheckbox;
    private final int priority;

    public MocaaBannerInfo(int bannerId, String bannerCode, String bannerType, String bannerName, String content, String link, Date startAt, Date endAt, boolean isCloseCheckbox, int priority) {
        this.bannerId = bannerId;
        this.bannerCode = bannerCode;
        this.bannerType = bannerType;
        this.bannerName = bannerName;
        this.content = content;
        this.link = link;
        this.startAt = startAt;
        this.endAt = endAt;
        this.isCloseCheckbox = isCloseCheckbox;
        this.priority = priority;
    }

    /**
     * Reads the keys toBundle writes, so the two must use the same names; a missing key yields the
     * Bundle default: 0, null, false, and new Date(0) for the dates.
     */
    public MocaaBannerInfo(Bundle bundle) {
        this(bundle.getInt("banner_id"), bundle.getString("banner_code"), bundle.getString("banner_type"), bundle.getString("banner_name"),
                bundle.getString("content"), bundle.getString("link"), new Date(bundle.getLong("start_at")), new Date(bundle.getLong("end_at")),
                bundle.getBoolean("is_close_checkbox"), bundle.getInt("priority"));
    }

    /**
     * Every field is written, so new MocaaBannerInfo(info.toBundle()) restores an equal set of
     * values.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("banner_id", bannerId);
        bundle.putString("banner_code", bannerCode);
        bundle.putString("banner_type", bannerType);
        bundle.putString("banner_name", bannerName);
        bundle.putString("content", content);
        bundle.putString("link", link);
        // Bundle has no Date type, so dates travel as epoch milliseconds: a start of new
        // Date(1500) is stored as 1500 and read back as new Date(1500).
        bundle.putLong("start_at", startAt.getTime());
        bundle.putLong("end_at", endAt.getTime());
        bundle.putBoolean("is_close_checkbox", isCloseCheckbox);
        bundle.putInt("priority", priority);
        return bundle;
    }

    public int getBannerId() {
        return bannerId;
    }

    public String getBannerCode() {
        return bannerCode;
    }

    public String getBannerType() {
        return bannerType;
    }

    public String getBannerName() {
        return bannerName;
    }

    public String getContent() {
        return content;
    }

    /**
     * Whether the banner page shows the close checkbox, passed through unchanged.
     */
    public boolean getIsCloseCheckbox() {
        return isCloseCheckbox;
    }

    public int getPriority() {
        return priority;
    }
}
