/*
 * Shows one intro slide built from a SliderPage. newInstance copies the page's title, description,
 * typefaces, colours, image and background into the argument Bundle. Of these, onCreate reads back
 * only bg_color, which getDefaultBackgroundColor then reports.
 */
package app.chat;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.lorvavo.alrara.R;
import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

/**
 * This class displays the contents of an {@link SliderPage}.
 */
public class SlideFragment extends AppIntroBaseFragment {
    /**
     * Stays transparent when the arguments are missing or empty.
     */
    private int backgroundColor = Color.TRANSPARENT;

    @Override
    protected int getLayoutId() {
        return R.layout.appintro_fragment_intro;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().size() != 0) {
            // A non-empty bundle without bg_color yields 0, which equals Color.TRANSPARENT.
            backgroundColor = getArguments().getInt("bg_color");

        }
    }


    @Override
    @ColorInt
    public int getDefaultBackgroundColor() {
        return backgroundColor;
    }


    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        new StringBuilder().append("view is ").append(getView() != null);
        // Before the view exists the colour is dropped, not stored for later.
        if (getView() != null) {
            getView().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Arguments are set right after construction, since a fragment's arguments can only be set
     * before it is added.
     */
    public static SlideFragment newInstance(SliderPage sliderPage) {
        SlideFragment slide = new SlideFragment();
        Bundle args = new Bundle();
        args.putString("title", sliderPage.getTitleString());
        args.putString("title_typeface", sliderPage.getTitleTypeface());
        args.putInt("title_typeface_res", sliderPage.getTitleTypefaceFontRes());
        args.putInt("title_color", sliderPage.getTitleColor());
        args.putString("desc", sliderPage.getDescriptionString());
        args.putString("desc_typeface", sliderPage.getDescTypeface());
        args.putInt("desc_typeface_res", sliderPage.getDescTypefaceFontRes());
        args.putInt("desc_color", sliderPage.getDescColor());
        args.putInt("drawable", sliderPage.getImageDrawable());
        args.putInt("bg_color", sliderPage.getBgColor());
        slide.setArguments(args);
        return slide;
    }

}
