// Stand-in for AppIntro's ISlideBackgroundColorHolder (com.github.paolorotolo:appintro 4.x, not usable
// here: built on the old support library): a slide whose background colour the intro sets.
package com.github.paolorotolo.appintro;

public interface ISlideBackgroundColorHolder {
    int getDefaultBackgroundColor();

    void setBackgroundColor(int backgroundColor);
}
