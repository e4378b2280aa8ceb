/*
 * Feeds a spinner with courses. The closed view and the drop-down rows both go through one bind
 * method, which reuses recycled views, tints a color marker for each course and shows the course's
 * toString text.
 */
package app.ui.spinners;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.model2.Course;
import app.util.TermUtils;

public class CourseSpinnerAdapter extends ArrayAdapter<Course> {

    public CourseSpinnerAdapter(Context context) {
        super(context, R.layout.course_spinner);
    }


    /**
     * Inflates only when no recycled view is given; otherwise the passed view is rebound in place.
     */
    private View bindView(View view, int position, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.course_spinner, parent, false);
        }

        ImageView color_view = view.findViewById(R.id.coursecolor);
        TextView textView = view.findViewById(R.id.coursename);

        Course data = getItem(position);

        // Courses with id -1 have no color
        if (data.getCourseId() != -1) {

            int color = TermUtils.colorFor(data, getContext());
            // The tint comes from TermUtils.colorFor, so the marker image keeps its shape and
            // takes the course's color.
            color_view.setImageTintList(ColorStateList.valueOf(color));
            color_view.setVisibility(View.VISIBLE);
        } else {
            // Hiding it here is needed because a recycled view may still show the marker from a
            // colored course.
            color_view.setVisibility(View.GONE);
        }


        textView.setText(data.toString());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(convertView, position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(convertView, position, parent);
    }
}
