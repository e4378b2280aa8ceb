/*
 * Describes the statistics screen tabs: four fixed type ids, a default list with all of them
 * enabled, and a lookup from type id to a localized title.
 */
package tabs;

import android.content.Context;

import com.lorvavo.alrara.R;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab on the statistics screen. Its type and enabled fields use the same SerializedName keys as TabType.
 */
public class StatisticsTab {
    @SerializedName("ttm")
    public static final int TYPE_MONTHLY = 0;
    @SerializedName("ttp")
    public static final int TYPE_PERIOD = 1;
    @SerializedName("tta")
    public static final int TYPE_ALL = 2;
    @SerializedName("ttpredict")
    public static final int TYPE_PREDICTION = 3;

    @SerializedName("tabType")
    private int type;

    @SerializedName("enabled")
    private boolean enabled;

    public StatisticsTab(int type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * Returns a new list on each call, ordered monthly, period, all, prediction, so callers may
     * change enabled flags without touching other lists.
     */
    public static List<StatisticsTab> getTabs() {
        List<StatisticsTab> tabs = new ArrayList<>();
        tabs.add(new StatisticsTab(TYPE_MONTHLY, true));
        tabs.add(new StatisticsTab(TYPE_PERIOD, true));
        tabs.add(new StatisticsTab(TYPE_ALL, true));
        tabs.add(new StatisticsTab(TYPE_PREDICTION, true));
        return tabs;
    }

    /**
     * Maps a type id to its string resource; any id outside the four constants gets an empty
     * string rather than an exception.
     */
    public static String getTitle(Context context, int type) {
        int titleRes;
        if (type == TYPE_MONTHLY) {
            titleRes = R.string.monthly_statistics;
        } else if (type == TYPE_PERIOD) {
            titleRes = R.string.period_statistics;
        } else if (type == TYPE_ALL) {
            titleRes = R.string.all_statistics;
        } else if (type == TYPE_PREDICTION) {
            titleRes = R.string.ennustus;
        } else {
            return "";
        }
        return context.getString(titleRes);
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only enabled can change after construction; the type stays fixed.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
