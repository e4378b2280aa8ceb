// Stand-in for AppIntro's SliderPage (com.github.paolorotolo:appintro 4.x, built on the old support
// library): the title, description, image and colours of one simple slide.
package com.github.paolorotolo.appintro.model;

public class SliderPage {
    private CharSequence title;
    private CharSequence description;
    private int imageDrawable;
    private int bgColor;
    /**
     * With no setter here, the title and description colours and typefaces stay 0 or null, while
     * the library's SliderPage lets each be set.
     */
    private int titleColor;
    private int descColor;
    private String titleTypeface;
    private String descTypeface;
    private int titleTypefaceFontRes;
    private int descTypefaceFontRes;

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public String getTitleString() {
        return title == null ? null : title.toString();
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public String getDescriptionString() {
        return description == null ? null : description.toString();
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getDescColor() {
        return descColor;
    }

    public String getTitleTypeface() {
        return titleTypeface;
    }

    public String getDescTypeface() {
        return descTypeface;
    }

    public int getTitleTypefaceFontRes() {
        return titleTypefaceFontRes;
    }

    public int getDescTypefaceFontRes() {
        return descTypefaceFontRes;
    }
}
