/*
 * Helpers for localized labels and for saving login data into account storage. The three
 * writeFormFields variants take a LoginResponse and store type, form key, name and, in most
 * branches, a photo, either for a given SchoolAccount through putUserData or for the current
 * account through setCurrentKeyValue. They then hand the remaining roles to
 * RoleStore.replaceRoles. When the response has no roles, the user's own fields are stored and the
 * role store is not touched.
 */
package app.chat;

import android.content.Context;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.LoginResponse;
import app.model2.Role;
import roles.RoleStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WilmaFormUtils {

    /**
     * DAY_OF_WEEK is mapped onto R.array.weekdays read Monday first, index 0 for Monday through 6
     * for Sunday, so the array needs seven entries; setFirstDayOfWeek does not change the
     * DAY_OF_WEEK values.
     */
    public static String getWeekdayName(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        String[] weekdays = context.getResources().getStringArray(R.array.weekdays);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (Calendar.MONDAY == day) return weekdays[0];
        else if (Calendar.TUESDAY == day) return weekdays[1];
        else if (Calendar.WEDNESDAY == day) return weekdays[2];
        else if (Calendar.THURSDAY == day) return weekdays[3];
        else if (Calendar.FRIDAY == day) return weekdays[4];
        else if (Calendar.SATURDAY == day) return weekdays[5];
        else if (Calendar.SUNDAY == day) return weekdays[6];
        return null;
    }

    public static String getPersonTypeName(Context context, int type) {
        String[] person_types = context.getResources().getStringArray(R.array.personTypes);
        // type is 1-based: type 1 reads personTypes[0], and type 0 or anything past the array
        // length throws ArrayIndexOutOfBoundsException.
        return person_types[type - 1];
    }

    /**
     * Writes into the given account, sorting the response's role list in place.
     */
    public static void writeFormFieldsWithContext(LoginResponse loginResponse, AccountRepository accountRepository, SchoolAccount account, RoleStore roleStore) {
        if (loginResponse.getRoles().isEmpty()) {
            accountRepository.putUserData(AuthenticatorService.typeKey, String.valueOf(loginResponse.getUser().getType()), account);
            accountRepository.putUserData(AuthenticatorService.formKey, loginResponse.getUser().getFormKey(), account);
            accountRepository.putUserData(AuthenticatorService.nameKey, loginResponse.getUser().getName(), account);
            if (loginResponse.getPhotoBitmap() != null) {
                accountRepository.putUserData(AuthenticatorService.photoKey, LoginResponse.serializePhoto(loginResponse.getPhotoBitmap()), account);
            }
        } else {
            // roles of type 7 sort first
            Collections.sort(loginResponse.getRoles(), (o1, o2) -> {
                // Collections.sort is stable, so roles of other types keep their order; types [2,
                // 7, 3, 7] become [7, 7, 2, 3].
                if (o1.getType() == 7) {
                    return o2.getType() == 7 ? 0 : -1;
                } else if (o2.getType() == 7) {
                    return 1;
                }
                return 0;
            });
            List<Role> mRoles = new ArrayList<>();
            Role defaultRole = loginResponse.getRoles().get(0);
            // After the sort, the first role has type 7 if any role does; when none does, the
            // method stores nothing and leaves the role store unchanged.
            if (defaultRole.getType() != 7) return;
            for (Role role : loginResponse.getRoles()) {
                // A role is kept only when both its primus id and its type differ from the
                // default's; since the default has type 7, every other type-7 role is left out
                // too.
                if (role.getPrimusId() != defaultRole.getPrimusId() && role.getType() != defaultRole.getType()) {
                    mRoles.add(role);
                }
            }
            // The default role's fields overwrite the account's stored user data, and the photo is
            // written only when the role has one.
            accountRepository.putUserData(AuthenticatorService.typeKey, String.valueOf(defaultRole.getType()), account);
            accountRepository.putUserData(AuthenticatorService.formKey, defaultRole.getFormKey(), account);
            accountRepository.putUserData(AuthenticatorService.nameKey, defaultRole.getName(), account);
            if (defaultRole.getPhoto() != null) {
                accountRepository.putUserData(AuthenticatorService.photoKey, LoginResponse.serializePhoto(defaultRole.getPhoto()), account);
            }
            // The stored role list becomes the filtered roles, without the default role.
            roleStore.replaceRoles(mRoles, account);
        }
    }

    /**
     * Does the same as writeFormFieldsWithContext, but writes to the current account through
     * setCurrentKeyValue.
     */
    public static void writeFormFields(LoginResponse loginResponse, AccountRepository accountRepository, RoleStore roleStore) {
        if (loginResponse.getRoles().isEmpty()) {
            accountRepository.setCurrentKeyValue(AuthenticatorService.typeKey, String.valueOf(loginResponse.getUser().getType()));
            accountRepository.setCurrentKeyValue(AuthenticatorService.formKey, loginResponse.getUser().getFormKey());
            accountRepository.setCurrentKeyValue(AuthenticatorService.nameKey, loginResponse.getUser().getName());
            if (loginResponse.getPhotoBitmap() != null) {
                accountRepository.setCurrentKeyValue(AuthenticatorService.photoKey, LoginResponse.serializePhoto(loginResponse.getPhotoBitmap()));
            }
        } else {
            // roles of type 7 sort first
            Collections.sort(loginResponse.getRoles(), (o1, o2) -> {
                if (o1.getType() == 7) {
                    return o2.getType() == 7 ? 0 : -1;
                } else if (o2.getType() == 7) {
                    return 1;
                }
                return 0;
            });
            List<Role> mRoles = new ArrayList<>();
            Role defaultRole = loginResponse.getRoles().get(0);
            // Without a type-7 role, nothing is written to the current account either.
            if (defaultRole.getType() != 7) return;
            for (Role role : loginResponse.getRoles()) {
                if (role.getPrimusId() != defaultRole.getPrimusId() && role.getType() != defaultRole.getType()) {
                    mRoles.add(role);
                }
            }
            accountRepository.setCurrentKeyValue(AuthenticatorService.typeKey, String.valueOf(defaultRole.getType()));
            accountRepository.setCurrentKeyValue(AuthenticatorService.formKey, defaultRole.getFormKey());
            accountRepository.setCurrentKeyValue(AuthenticatorService.nameKey, defaultRole.getName());
            if (defaultRole.getPhoto() != null) {
                accountRepository.setCurrentKeyValue(AuthenticatorService.photoKey, LoginResponse.serializePhoto(defaultRole.getPhoto()));
            }
            // The role list is attached to whichever account getCurrentAccount returns when this
            // line runs.
            roleStore.replaceRoles(mRoles, accountRepository.getCurrentAccount());
        }
    }


    /**
     * Writes into the given account, but chooses the default role by form key instead of by type,
     * and does not sort.
     */
    public static void writeFormFieldsForUser(LoginResponse loginResponse, AccountRepository accountRepository, RoleStore roleStore, SchoolAccount account) {
        new StringBuilder().append("USER_FORMKEY:").append(loginResponse.getUser().getFormKey());
        if (loginResponse.getRoles().isEmpty()) {
            accountRepository.putUserData(AuthenticatorService.typeKey, String.valueOf(loginResponse.getUser().getType()), account);
            accountRepository.putUserData(AuthenticatorService.formKey, loginResponse.getUser().getFormKey(), account);
            accountRepository.putUserData(AuthenticatorService.nameKey, loginResponse.getUser().getName(), account);
            if (loginResponse.getPhotoBitmap() != null) {
                accountRepository.putUserData(AuthenticatorService.photoKey, LoginResponse.serializePhoto(loginResponse.getPhotoBitmap()), account);
            }
        } else {
            List<Role> mRoles = new ArrayList<>();
            Role defaultRole = null;
            for (Role role : loginResponse.getRoles()) {
                // Each role needs a non-null form key; when several roles match the user's form
                // key, the last one becomes the default and none of them is passed to the role
                // store.
                if (!role.getFormKey().equals(loginResponse.getUser().getFormKey())) {
                    mRoles.add(role);
                } else {
                    defaultRole = role;
                }
            }
            // Without a matching role, only the user's form key is stored, and type and name keep
            // their earlier values; this branch writes no photo in either case.
            if (defaultRole != null) {
                accountRepository.putUserData(AuthenticatorService.typeKey, String.valueOf(defaultRole.getType()), account);
                accountRepository.putUserData(AuthenticatorService.formKey, defaultRole.getFormKey(), account);
                accountRepository.putUserData(AuthenticatorService.nameKey, defaultRole.getName(), account);
            } else {
                accountRepository.putUserData(AuthenticatorService.formKey, loginResponse.getUser().getFormKey(), account);
            }
            // Every role whose form key differs from the user's goes to the role store, whether or
            // not a default was found.
            roleStore.replaceRoles(mRoles, account);
        }
    }

}
