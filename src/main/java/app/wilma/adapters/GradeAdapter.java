/*
 * Feeds an expandable list in which each CourseGroup is a collapsible parent row and its Course
 * entries are child rows; the ExpandableRecyclerAdapter library tracks which groups are expanded.
 * Parent rows inflate wilma_graderow into a RoomViewHolder, and child rows inflate
 * wilma_grade_collapsible into a GradeViewHolder.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorvavo.alrara.R;

import java.util.List;

import app.courses.Course;
import app.courses.CourseGroup;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

public class GradeAdapter extends ExpandableRecyclerAdapter<CourseGroup, Course, RoomViewHolder, GradeViewHolder> {
    private final Context context;
    /**
     * Passed to both parent and child binds; only the child binds also receive the Context.
     */
    private final boolean compactMode;

    public GradeAdapter(Context context, List<CourseGroup> items, boolean compactMode) {
        // CourseGroup is the library's parent type, so its Course children are what the library
        // expands under each group.
        super(items);
        this.context = context;
        this.compactMode = compactMode;
    }

    @Override
    public RoomViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        return new RoomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_graderow, parent, false));
    }

    @Override
    public void onBindChildViewHolder(GradeViewHolder holder, int parentPos, int childIndex, Course child) {
        holder.bindGrade(child, this.context, this.compactMode);
    }

    @Override
    public void onBindParentViewHolder(RoomViewHolder holder, int position, CourseGroup parent) {
        holder.bindRoom(parent, this.compactMode);
    }

    @Override
    public GradeViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new GradeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_grade_collapsible, parent, false));
    }
}
