/*
 * Shows a mixed participant list in which each item's runtime class picks its row. SchoolClass and
 * TeacherRecipient entries share the student layout, plain strings become group headings, and a
 * CourseObservationsFragment2.PlaceholderItem becomes a card whose button opens a help page.
 * getItemViewType maps those classes to types 0, 2, 1 and 3, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder then casts the item back according to the holder's type.
 */
package app.wilma.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.exams2.CourseObservationsFragment2;
import app.model2.SchoolClass;
import app.model2.TeacherRecipient;

import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items of the four supported classes in display order; any other class gets type -1, for
     * which onCreateViewHolder returns null.
     */
    private List<Object> items;
    private Context context;

    public ParticipantsAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's type rather than the item, so each cast matches the holder
        // class that onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case 0:
                ((StudentViewHolder) holder).studentName.setText(((SchoolClass) items.get(position)).getName());
                ((StudentViewHolder) holder).studentClass.setText(((SchoolClass) items.get(position)).getClassName());
                break;
            case 1:
                ((GroupViewHolder) holder).groupName.setText((String) items.get(position));
                break;
            // Teachers reuse the student row: name on the first line, teacher code on the second.
            case 2:
                ((StudentViewHolder) holder).studentName.setText(((TeacherRecipient) items.get(position)).getTeacherName());
                ((StudentViewHolder) holder).studentClass.setText(((TeacherRecipient) items.get(position)).getTeacherCode());
                break;
            // The listener is set again on every bind; the clicked view supplies the context for
            // the help intent.
            case 3:
                ((ReadMoreViewHolder) holder).readMoreButton.setOnClickListener((view) -> {
                    openGroupHelp(view);
                });
                break;
        }

    }
    /**
     * Opens the help page on the server named in the alrara_server string. startActivity throws
     * ActivityNotFoundException when no app handles ACTION_VIEW for the URL.
     */
    private static void openGroupHelp(View view) {
        String url = view.getContext().getString(R.string.alrara_server) + "/help/ryhmien-osallistujalistassa-muutoksia";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        view.getContext().startActivity(i);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
            // Types 0 and 2 both use the student row, so StudentViewHolder serves school classes
            // and teachers alike.
            case 2:
                View laView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_student, parent, false);
                return new StudentViewHolder(laView);
            case 1:
                View sgrView = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_group, parent, false);
                return new GroupViewHolder(sgrView);
            case 3:
                View ggView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_students_discontinued_card, parent, false);
                return new ReadMoreViewHolder(ggView);
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Tests run in this order and the first instanceof match decides; the type numbers do not
        // follow that order.
        if (items.get(position) instanceof SchoolClass) {
            return 0;
        } else if (items.get(position) instanceof String) {
            return 1;
        }
        else if(items.get(position) instanceof CourseObservationsFragment2.PlaceholderItem) {
            return 3;
        }
        else if(items.get(position) instanceof TeacherRecipient){
            return 2;
        }
        return -1;
    }

    /**
     * Two text lines: the name and, depending on the type, the class name or the teacher code.
     */
    public class StudentViewHolder extends RecyclerView.ViewHolder {
        TextView studentName;
        TextView studentClass;

        StudentViewHolder(@NonNull View itemView) {
            super(itemView);

            studentName = itemView.findViewById(R.id.studentName);
            studentClass = itemView.findViewById(R.id.studentClass);

        }
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;

        GroupViewHolder(@NonNull View itemView) {
            super(itemView);

            groupName = itemView.findViewById(R.id.groupName);

        }
    }

    public class ReadMoreViewHolder extends RecyclerView.ViewHolder {
        Button readMoreButton;

        ReadMoreViewHolder(@NonNull View itemView) {
            super(itemView);

            readMoreButton = itemView.findViewById(R.id.button_readmore);

        }
    }
}
