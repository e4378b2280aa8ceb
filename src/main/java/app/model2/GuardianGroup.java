/*
 * Wraps a Group as a recipient for that group's guardians, reusing the group's id2 as its id with
 * the type "r_groupguardian".
 */
package app.model2;

import android.content.Context;

import com.lorvavo.alrara.R;

import java.util.ArrayList;

public class GuardianGroup extends Recipient {
    public GuardianGroup(Group group, Context context) {
        super(group.getId2(), "r_groupguardian", context.getString(R.string.group_guardians, group.getFullCaption()), group.getCaption(), group, group.isEnabled(), false, new ArrayList<>(), new ArrayList<>());
    }

}
