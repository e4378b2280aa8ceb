/*
 * Lists observations grouped by day. Each day row holds a nested ObservationAdapter that draws
 * that day's LessonEvents as coloured cards. Clicks travel up from a card through the
 * ObservationListener created in the outer bind, which either forwards them to the DayListener or,
 * in selection mode, toggles the event in the shared selected map. A long press on a selectable
 * adapter turns selection mode on and rebinds every day, so the nested adapters are rebuilt with
 * their checkboxes shown. setSelectionMode(false) unchecks every selected event through its
 * SelectionKey and empties the map.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.model2.Course;
import app.model2.LessonEvent;
import app.model2.ObservationBatch;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DayObservationAdapter extends RecyclerView.Adapter<DayObservationAdapter.DayViewHolder> {
    private Context context;
    private List<ObservationBatch> days;
    private DayListener listener;
    /**
     * Whether selection mode may be entered at all; checked on a long press.
     */
    private boolean selectable = false;
    /**
     * Current selection mode; passed to each nested adapter as its selectable flag when a day is
     * bound.
     */
    private boolean selectionMode = false;
    /**
     * Selected events keyed by day index and item index; nested adapters add and remove entries in
     * this same map.
     */
    private HashMap<SelectionKey, LessonEvent> selected = new HashMap<>();

    public HashMap<SelectionKey, LessonEvent> getSelectedItems() {
        // Returns the live map, not a copy, so callers see later changes and can alter the
        // selection.
        return selected;
    }

    public DayObservationAdapter(Context context, List<ObservationBatch> blockList, DayListener listener, boolean selectable) {
        this.context = context;
        this.listener = listener;
        this.days = blockList;
        this.selectable = selectable;
    }

    static class ObservationAdapter extends RecyclerView.Adapter<ObservationAdapter.ObservationViewHolder> {
        private Context context;
        private List<LessonEvent> observations;
        private ObservationListener listener;
        /**
         * In this nested adapter, true means the outer adapter was in selection mode when this day
         * was bound.
         */
        private boolean selectable = false;

        public ObservationAdapter(Context context, List<LessonEvent> observationList, ObservationListener listener, boolean selectable) {
            this.context = context;
            this.listener = listener;
            this.observations = observationList;
            this.selectable = selectable;
        }

        /**
         * Same luminance test as the tray adapters: a weighted RGB sum divided as an int, with
         * black text from 120 upward and white below.
         */
        private int contrastColor(int color) {
            double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
            return y >= 120 ? Color.BLACK : Color.WHITE;
        }

        /**
         * Multiplies the running hash by 31, written as (hash << 5) - hash, and adds each char,
         * letting int overflow wrap; an empty string gives 0.
         */
        private int hashString(String str) {
            int hash = 0;
            for (int i = 0; i < str.length(); i++) {
                hash = str.charAt(i) + ((hash << 5) - hash);
            }
            return hash;
        }

        /**
         * Turns the int into its decimal string, digests that with MD5 and returns the digest as
         * 32 lowercase hex digits; returns null if the digest cannot be produced.
         */
        private String md5Hex(int hashCode) {
            String md5 = String.valueOf(hashCode);
            MessageDigest m = null;
            try {
                m = MessageDigest.getInstance("MD5");


                m.reset();
                m.update(md5.getBytes());
                byte[] digest = m.digest();
                BigInteger bigInt = new BigInteger(1, digest);
                String hashtext = bigInt.toString(16);
                // BigInteger drops leading zero digits, so zeros are put back until the text is 32
                // characters long.
                while (hashtext.length() < 32) {
                    hashtext = "0" + hashtext;
                }
                return hashtext;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Keeps only the low 24 bits and formats them as six hex digits, so 0xFF123456 becomes
         * #123456.
         */
        private String formatColor(int color) {
            return String.format("#%06X", (0xFFFFFF & color)).toUpperCase();
        }

        @Override
        public ObservationAdapter.ObservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.observation, parent, false);
            return new ObservationAdapter.ObservationViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return observations.size();
        }

        public class ObservationViewHolder extends RecyclerView.ViewHolder {
            TextView topic;
            TextView creator;
            CardView card;
            TextView date;
            CheckBox selectCheck;

            ObservationViewHolder(View v) {
                super(v);
                topic = v.findViewById(R.id.topic);
                creator = v.findViewById(R.id.creator);
                card = v.findViewById(R.id.root);
                date = v.findViewById(R.id.date);
                selectCheck = v.findViewById(R.id.selectCheck);
            }
        }

        @Override
        public void onBindViewHolder(ObservationAdapter.ObservationViewHolder holder, int position) {
            LessonEvent event = observations.get(position);
            holder.topic.setText(event.getTypeName());
            Course course = event.getCourse();
            if (course != null) {
                holder.creator.setText(context.getString(R.string.wilma_lessondetails, event.getTeacher().getName(), course.getCourseName()));
            } else {
                holder.creator.setText(event.getTeacher().getName());
            }
            // An explicit background colour takes priority; otherwise a colour is derived from the
            // type id.
            if (event.getBackgroundColor() != null) {
                holder.card.setCardBackgroundColor(Color.parseColor(event.getBackgroundColor()));
                holder.date.setTextColor(contrastColor(Color.parseColor(event.getBackgroundColor())));
                holder.creator.setTextColor(contrastColor(Color.parseColor(event.getBackgroundColor())));
                holder.topic.setTextColor(contrastColor(Color.parseColor(event.getBackgroundColor())));
            } else {
                // Type id to decimal string, then MD5 hex, then string hash, then low 24 bits: the
                // chain is deterministic, so every event of the same type gets the same card
                // colour.
                String typeColor = formatColor(hashString(md5Hex(event.getTypeId())));
                int color = Color.parseColor(typeColor);
                holder.card.setCardBackgroundColor(color);
                holder.date.setTextColor(contrastColor(color));
                holder.creator.setTextColor(contrastColor(color));
                holder.topic.setTextColor(contrastColor(color));
                // Stores the derived colour on the event, so later binds take the explicit-colour
                // branch.
                event.setBackgroundColor(String.format("#%06X", (0xFFFFFF & color)));
            }
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position, event, ObservationAdapter.this);
                }
            });
            holder.card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener runs first so the outer adapter can turn selection mode on
                    // before the checkbox click below is handled as a selection toggle.
                    listener.onItemLongClick(position, event);
                    if (event.isRequiresClearance()) {
                        holder.selectCheck.performClick();
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
            holder.date.setText(sdfTime.format(event.getTimestamp()));
            // The checkbox shows only in selection mode, and only for events that require
            // clearance.
            holder.selectCheck.setVisibility((selectable && event.isRequiresClearance()) ? View.VISIBLE : View.GONE);
            // The checked state is read back from the event, because a recycled holder may have
            // shown a different event before.
            holder.selectCheck.setChecked(event.isChecked());
            holder.selectCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, event, ObservationAdapter.this);
                }
            });
        }

        /**
         * Removes the key when the event is already checked and adds it otherwise, then flips the
         * event's checked flag and rebinds this day's rows, so the map and the flags change
         * together.
         */
        public void toggleSelection(DayObservationAdapter.SelectionKey selectionKey, HashMap<DayObservationAdapter.SelectionKey, LessonEvent> selectionList) {
            if (observations.get(selectionKey.getItemIndex()).isChecked()) {
                Gson jsonMapper = new Gson();
                jsonMapper.toJson(selectionKey);
                Gson jsonMapper2 = new Gson();
                jsonMapper2.toJson(selectionList.get(selectionKey));
                if (selectionList.containsKey(selectionKey)) {
                    selectionList.remove(selectionKey);
                }
            } else {
                selectionList.put(selectionKey, observations.get(selectionKey.getItemIndex()));
            }
            // The flag is flipped after the map update because the branch above reads its old
            // value.
            observations.get(selectionKey.getItemIndex()).setChecked(!observations.get(selectionKey.getItemIndex()).isChecked());
            notifyDataSetChanged();
        }

        public interface ObservationListener {
            void onItemLongClick(int position, LessonEvent observation);

            void onItemClick(int position, LessonEvent observation, ObservationAdapter observationAdapter);
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.observationentry, parent, false);
        return new DayViewHolder(view);
    }

    public interface DayListener {
        void onItemClick(int position, LessonEvent key);

        void onSelectionStarted(int position, LessonEvent key);

        void onSelectionChanged();
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        ObservationBatch day = days.get(position);
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        holder.date.setText(sdfDate.format(day.getTimeStamp()));
        RecyclerView recyclerView = holder.observations;
        // A new layout manager and nested adapter are made on every bind, so a rebind always picks
        // up the current selectionMode.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ObservationAdapter observationAdapter = new ObservationAdapter(context, day.getObservationList(), new ObservationAdapter.ObservationListener() {
            @Override
            public void onItemLongClick(int dayPos, LessonEvent observation) {
                if (selectable) {
                    // Reached only when the outer adapter is selectable; notifyDataSetChanged then
                    // rebinds each day so its checkboxes can appear.
                    selectionMode = true;
                    listener.onSelectionStarted(dayPos, observation);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onItemClick(int dayPos, LessonEvent observation, ObservationAdapter observationAdapter) {
                if (!selectionMode) {
                    listener.onItemClick(dayPos, observation);
                } else {
                    if (observation.isRequiresClearance()) {
                        // The key is (day index, item index): position is the day row and dayPos
                        // the observation within it. Events that do not require clearance are
                        // never selected, but onSelectionChanged still fires for them.
                        observationAdapter.toggleSelection(new SelectionKey(position, dayPos), selected);
                    }
                    listener.onSelectionChanged();
                }
            }
        }, selectionMode);
        recyclerView.setAdapter(observationAdapter);
    }

    /**
     * Turning selection off unchecks every selected event and clears the map, while turning it on
     * keeps the current selection; either way every row is rebound.
     */
    public void setSelectionMode(boolean isEnabled) {
        selectionMode = isEnabled;
        if (!isEnabled) {
            for (Map.Entry<SelectionKey, LessonEvent> selectionEntry : selected.entrySet()) {
                DayObservationAdapter.SelectionKey selectionKey = selectionEntry.getKey();
                // Looks events up by their stored indices, so the days list must not have been
                // reordered or shortened since they were selected.
                days.get(selectionKey.dayIndex).getObservationList().get(selectionKey.itemIndex).setChecked(false);
            }
            selected.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Identifies an observation by its day's index and its index within that day; as an inner
     * class, it is created from an outer adapter instance.
     */
    public class SelectionKey {
        private final int dayIndex;
        private final int itemIndex;

        public SelectionKey(int dayIndex, int itemIndex) {
            this.dayIndex = dayIndex;
            this.itemIndex = itemIndex;
        }

        public int getItemIndex() {
            return itemIndex;
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SelectionKey other = (SelectionKey) obj;
            if (dayIndex != other.dayIndex)
                return false;
            if (itemIndex != other.itemIndex)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Equal keys have equal products, which keeps hashCode consistent with equals.
            // Different keys can share a hash, such as (2,3) and (3,2), and equals tells them
            // apart.
            return dayIndex * itemIndex;
        }
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        RecyclerView observations;

        DayViewHolder(View v) {
            super(v);
            date = v.findViewById(R.id.entryDate);
            observations = v.findViewById(R.id.observations);
        }
    }
}
