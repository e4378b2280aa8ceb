/*
 * Derives a recipient that stands for a class's guardians from a ClassRecipient, reusing its id,
 * caption and permission under the type r_classguardian.
 */
package app.model2;

import android.content.Context;

import com.lorvavo.alrara.R;

import java.util.ArrayList;

public class ClassGuardianRecipient extends Recipient {
    /**
     * The name comes from the class_guardians string resource formatted with the class name;
     * encryption is off and both key lists start empty.
     */
    public ClassGuardianRecipient(ClassRecipient recipient, Context context) {
        super(recipient.getId(), "r_classguardian", context.getString(R.string.class_guardians, recipient.getName()), recipient.getCaptionText(),
                recipient, recipient.isClassAllowed(), false, new ArrayList<>(), new ArrayList<>());
    }
}
