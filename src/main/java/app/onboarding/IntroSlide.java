/*
 * Onboarding slide for an AppIntro host that shows a fixed title, description and image and takes
 * its background from the theme's accent color. The slide applies its default color as soon as its
 * view exists. Later calls from the host recolor the background and pick text colors to match.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.chat.ColorUtils;
import app.wilma.adapters.HomeworkAdapter;

import com.lorvavo.alrara.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

/**
 * First slide of adding a child account: what a child account is, before the role list.
 */
public class IntroSlide extends Fragment implements ISlideBackgroundColorHolder {

    @Override
    public int getDefaultBackgroundColor() {
        // requireContext throws when the slide is not attached, so this is valid only while it is
        // attached.
        return ColorUtils.resolveAttrColor(requireContext(), R.attr.colorAccent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the pager's container attaches the view.
        return inflater.inflate(R.layout.appintro_fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.title);
        TextView descriptionView = view.findViewById(R.id.description);
        ImageView imageView = view.findViewById(R.id.image);
        titleView.setText(R.string.wilma_child_account);
        descriptionView.setText(R.string.wilma_child_account_desc);
        imageView.setImageResource(R.drawable.ic_wilmapluslogowhite);
        // The view is already set when onViewCreated runs, so this call takes effect and the slide
        // starts in the accent color.
        setBackgroundColor(getDefaultBackgroundColor());
    }

    /**
     * The texts follow the background so they stay readable. Before the view exists this does
     * nothing.
     */
    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        if (getView() != null) {
            getView().findViewById(R.id.main).setBackgroundColor(backgroundColor);
            ((TextView) getView().findViewById(R.id.title)).setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            ((TextView) getView().findViewById(R.id.description)).setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
        }
    }
}
