// Stand-in for AppIntro's AppIntroBaseFragment (com.github.paolorotolo:appintro 4.x, built on the old
// support library): a slide that inflates its subclass' layout and fills the views named title,
// description, image and main from its arguments (title, desc, drawable, the colours, bg_color).
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class AppIntroBaseFragment extends Fragment implements ISlideBackgroundColorHolder {

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Typeface arguments are never read here, while the library also applies the title and
        // description fonts.
        View view = inflater.inflate(getLayoutId(), container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TextView title = find(view, "title");
        if (title != null) {
            title.setText(args.getString("title"));
            if (args.getInt("title_color") != 0) title.setTextColor(args.getInt("title_color"));
        }
        TextView description = find(view, "description");
        if (description != null) {
            description.setText(args.getString("desc"));
            if (args.getInt("desc_color") != 0) description.setTextColor(args.getInt("desc_color"));
        }
        ImageView image = find(view, "image");
        if (image != null && args.getInt("drawable") != 0) image.setImageResource(args.getInt("drawable"));
        View main = find(view, "main");
        (main != null ? main : view).setBackgroundColor(args.getInt("bg_color"));
        return view;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        try {
            return (T) v;
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Override
    public int getDefaultBackgroundColor() {
        return getArguments() != null ? getArguments().getInt("bg_color") : 0;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Colours the root view, while the library colours the view named main, which onCreateView
        // here also uses when present.
        if (getView() != null) getView().setBackgroundColor(backgroundColor);
    }
}
