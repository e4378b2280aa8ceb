package tabs;

import android.content.Context;

import com.lorvavo.alrara.R;

import ej.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab on the statistics screen. Its type and enabled fields use the same c_2 keys as TabType.
 */
public class StatisticsTab {
    @c_2("ttm")
    public static final int TYPE_MONTHLY = 0;
    @c_2("ttp")
    public static final int TYPE_PERIOD = 1;
    @c_2("tta")
    public static final int TYPE_ALL = 2;
    @c_2("ttpredict")
    public static final int TYPE_PREDICTION = 3;

    @c_2("tabType")
    private int type;

    @c_2("enabled")
    private boolean enabled;

    public StatisticsTab(int type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * All four tabs start enabled, listed in type order.
     */
    public static List<StatisticsTab> getTabs() {
        List<StatisticsTab> tabs = new ArrayList<>();
        tabs.add(new StatisticsTab(TYPE_MONTHLY, true));
        tabs.add(new StatisticsTab(TYPE_PERIOD, true));
        tabs.add(new StatisticsTab(TYPE_ALL, true));
        tabs.add(new StatisticsTab(TYPE_PREDICTION, true));
        return tabs;
    }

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
            // Unknown types get an empty title.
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

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
