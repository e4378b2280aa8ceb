/*
 * Describes the main screen tabs by type id, icon and two flags, enabled and controllable. getTabs
 * builds the default set, reading the current account to decide whether the food tab starts
 * enabled, while getTitle and getIcon map a type id to its string and drawable.
 */
package tabs;

import account.AccountRepository;

import android.content.Context;

import com.lorvavo.alrara.R;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TabType {
    @SerializedName("tts")
    public static final int TYPE_TIMETABLE = 0;
    @SerializedName("ttm")
    public static final int TYPE_MESSAGES = 1;
    @SerializedName("tth")
    public static final int TYPE_HOMEWORK = 2;
    @SerializedName("tte")
    public static final int TYPE_EXAMS = 3;
    @SerializedName("ttf")
    public static final int TYPE_FOOD = 4;
    @SerializedName("tto")
    public static final int TYPE_OBSERVATIONS = 5;
    @SerializedName("ttn")
    public static final int TYPE_NEWS = 6;

    @SerializedName("tabType")
    private int type;

    @SerializedName("tabIcon")
    private int icon;

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("controllable")
    private boolean controllable;

    public TabType(int type, int icon, boolean enabled, boolean controllable) {
        this.type = type;
        this.icon = icon;
        this.enabled = enabled;
        this.controllable = controllable;
    }

    public static List<TabType> getTabs(Context context) {
        AccountRepository accountRepository = AccountRepository.getInstance(context);
        boolean foodEnabled;
        // Food is enabled only when the current user value under key 21 parses as a non-zero
        // integer; a missing or non-numeric value throws and is treated as disabled.
        try {
            int foodSetting = Integer.valueOf(accountRepository.getCurrentUserValue(21)).intValue();
            foodEnabled = foodSetting != 0;
        } catch (Exception e) {
            foodEnabled = false;
        }
        // List order is the default tab order and differs from the id order: food (4) comes before
        // exams (3).
        List<TabType> tabs = new ArrayList<>();
        tabs.add(new TabType(TYPE_TIMETABLE, R.drawable.ic_wilma_calendar, true, true)
        );
        tabs.add(new TabType(TYPE_MESSAGES, R.drawable.ic_wilma_unread_message, true, true));
        tabs.add(new TabType(TYPE_HOMEWORK, R.drawable.ic_wilma_homework, true, true));
        // Food is the only tab built with controllable false; exams, observations and news start
        // disabled but are controllable.
        tabs.add(new TabType(TYPE_FOOD, R.drawable.ic_restaurant_menu, foodEnabled, false));
        tabs.add(new TabType(TYPE_EXAMS, R.drawable.ic_exams, false, true));
        tabs.add(new TabType(TYPE_OBSERVATIONS, R.drawable.ic_observations, false, true));
        tabs.add(new TabType(TYPE_NEWS, R.drawable.ic_wilma_announcement, false, true));

        Gson jsonMapper = new Gson();
        jsonMapper.toJson(tabs);
        return tabs;
    }

    /**
     * Unknown ids return an empty string instead of failing.
     */
    public static String getTitle(Context context, int type) {
        int titleRes;
            if (type == TYPE_TIMETABLE) {
            titleRes = R.string.wilma_timetable_title;
        } else if (type == TYPE_MESSAGES) {
            titleRes = R.string.wilma_messages;
        } else if (type == TYPE_HOMEWORK) {
            titleRes = R.string.wilma_homeworks_title;
        } else if (type == TYPE_EXAMS) {
            titleRes = R.string.wilma_exams;
        } else if (type == TYPE_FOOD) {
            titleRes = R.string.wilma_food_menu;
        } else if (type == TYPE_OBSERVATIONS) {
            titleRes = R.string.wilma_observations;
        } else if (type == TYPE_NEWS) {
            titleRes = R.string.wilma_news;
        } else {
            return "";
        }
        return context.getString(titleRes);
    }

    /**
     * Derives the drawable from the type id alone, ignoring the stored icon field; ids outside the
     * seven constants get the unknown icon.
     */
    public int getIcon() {
        if (type == TYPE_TIMETABLE) {
            return R.drawable.ic_wilma_calendar;
        } else if (type == TYPE_MESSAGES) {
            return R.drawable.ic_wilma_unread_message;
        } else if (type == TYPE_HOMEWORK) {
            return R.drawable.ic_wilma_homework;
        } else if (type == TYPE_EXAMS) {
            return R.drawable.ic_exams;
        } else if (type == TYPE_FOOD) {
            return R.drawable.ic_restaurant_menu;
        } else if (type == TYPE_OBSERVATIONS) {
            return R.drawable.ic_observations;
        } else if (type == TYPE_NEWS) {
            return R.drawable.ic_wilma_announcement;
        }
        return R.drawable.ic_unknown;
    }

    public int getType() {
        return type;
    }

    public boolean isControllable() {
        return controllable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only enabled changes after construction; type, icon and controllable stay as built.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
