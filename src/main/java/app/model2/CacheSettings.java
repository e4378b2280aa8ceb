/*
 * Holds seven boolean flags, one per data category (schedule, observations, news, homeworks,
 * exams, groups, statistics), plus an integer database version, each mapped to a JSON key through
 * Gson annotations. The constructor sets all eight values at once. Each flag and the version can
 * later be changed one at a time through its setter. Equality compares every flag and the version,
 * so two settings differ as soon as one category is toggled or the version changes.
 */
package app.model2;

import java.io.Serializable;

public class CacheSettings implements Serializable {
    /**
     * Constant shared by all instances and returned by getCodeVersion, so every instance reports
     * 1.
     */
    @com.google.gson.annotations.SerializedName("codeVersion")
    public final static int CODE_VERSION = 1;

    @com.google.gson.annotations.SerializedName("schedule")
    private boolean schedule;
    @com.google.gson.annotations.SerializedName("observations")
    private boolean observations;
    @com.google.gson.annotations.SerializedName("news")
    private boolean news;
    @com.google.gson.annotations.SerializedName("homeworks")
    private boolean homeworks;
    @com.google.gson.annotations.SerializedName("exams")
    private boolean exams;
    @com.google.gson.annotations.SerializedName("groups")
    private boolean groups;
    @com.google.gson.annotations.SerializedName("statistics")
    private boolean statistics;
    /**
     * Plain integer kept alongside the flags; equals compares it too, so settings with identical
     * flags but versions 3 and 4 are not equal.
     */
    @com.google.gson.annotations.SerializedName("dbVersion")
    private int dbVersion;

    /**
     * Sets all eight stored values in one call; the argument order follows the field order, with
     * the version last.
     */
    public CacheSettings(boolean schedule, boolean observations, boolean news, boolean homeworks, boolean exams, boolean groups, boolean statistics, int dbVersion) {
        this.schedule = schedule;
        this.observations = observations;
        this.news = news;
        this.homeworks = homeworks;
        this.exams = exams;
        this.groups = groups;
        this.statistics = statistics;
        this.dbVersion = dbVersion;
    }

    public final int getCodeVersion() {
        return CODE_VERSION;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public boolean isExams() {
        return exams;
    }

    public boolean isGroups() {
        return groups;
    }

    public boolean isHomeworks() {
        return homeworks;
    }

    /**
     * An object is equal only if it is a CacheSettings whose seven flags and database version all
     * match this one; two settings alike except that one has news true and the other false compare
     * unequal.
     */
    @Override
    public boolean equals(Object object) {

        return object instanceof CacheSettings && CODE_VERSION == ((CacheSettings) object).getCodeVersion() && (exams == ((CacheSettings) object).exams
                && observations == ((CacheSettings) object).observations
                && news == ((CacheSettings) object).news
                && homeworks == ((CacheSettings) object).homeworks
                && exams == ((CacheSettings) object).exams
                && groups == ((CacheSettings) object).groups
                && statistics == ((CacheSettings) object).statistics
                && schedule == ((CacheSettings) object).isSchedule()
                && ((CacheSettings) object).getDbVersion() == dbVersion);
    }

    public boolean isNews() {
        return news;
    }

    public boolean isObservations() {
        return observations;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public boolean isStatistics() {
        return statistics;
    }

    /**
     * Only the version can change without touching the flags; after a change, equals against a
     * copy holding the old version returns false.
     */
    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public void setExams(boolean exams) {
        this.exams = exams;
    }

    public void setGroups(boolean groups) {
        this.groups = groups;
    }

    public void setHomeworks(boolean homeworks) {
        this.homeworks = homeworks;
    }

    public void setNews(boolean news) {
        this.news = news;
    }

    public void setObservations(boolean observations) {
        this.observations = observations;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public void setStatistics(boolean statistics) {
        this.statistics = statistics;
    }
}
