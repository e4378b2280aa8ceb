/*
 * Builds the customize settings screen and binds each switch, list and button to values kept per
 * account in AccountRepository, or to preferences held by WilmaClient2 and PreferenceStore.
 * onAttach registers a receiver through ReceiverRegistry that keeps the what's-new switch in step.
 * onCreate loads the preference XML, saves defaults for unset values, sets each control's first
 * state and attaches listeners. onDetach unregisters the receiver. Many change listeners save the
 * value themselves and return false so the library leaves the control alone, and several then set
 * the control again from the stored value. The class-name switch hands off to
 * ClassnameToggleListener, which uses this fragment's prefs.
 */
package app.settings3;

import account.AccountRepository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.CustomizeMessageViewerActivity;
import com.lorvavo.alrara.ui.wilma.activities.screens.HomepageOrderActivity;
import com.lorvavo.alrara.ui.wilma.activities.screens.StatsOrderActivity;
import com.lorvavo.alrara.ui.wilma.activities.weather.WeatherInfoActivity;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import app.chat.ColorUtils;
import app.chat.ThemeUtils;

import app.base.SignInActivity2;

import app.classname.cache.ClassNameStore;

import app.dialog.ReceiverRegistry;

import com.google.gson.Gson;

import app.messages2.WhatsNewSheet;

import app.model2.ChildProfile;

import prefs.PreferenceStore;

import app.sync.MigrationState;

import app.wilma.WilmaClient2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomizePreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Package-visible so ClassnameToggleListener and ClassnameUpdateCallback can read and write
     * the current account's settings through this fragment; it is set in onCreate.
     */
    AccountRepository prefs;
    /**
     * Kept together with whatsNewReceiver so that onDetach can unregister the same receiver it
     * registered.
     */
    private ReceiverRegistry localBroadcastManager;
    private BroadcastReceiver whatsNewReceiver;

    /**
     * Runs from onAttach, before onCreate has loaded the preference XML, so the receiver looks up
     * the switch only when a broadcast arrives.
     */
    private void registerWhatsNewReceiver() {
        WilmaClient2 client = WilmaClient2.getInstance(requireContext());

        localBroadcastManager = new ReceiverRegistry(requireActivity());

        // Sets the what's-new switch again from the shared flag whenever a matching broadcast
        // arrives.
        whatsNewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SwitchPreference whatsNewPreference = findPreference("whatsnew_dialog");
                // When dismissedNew is true the sheet was dismissed, so the switch shows the
                // inverse; an unset flag reads as false and leaves the switch checked.
                whatsNewPreference.setChecked(!client.getPreferences().getBoolean("dismissedNew", false));
            }
        };

        IntentFilter whatsNewIntentFilter = new IntentFilter("com.example.alrara.pref.customize.whatsnew.CHANGED");
        // A receiver is registered on each attach and onDetach removes it, so attaching again does
        // not leave two receivers behind.
        localBroadcastManager.register(whatsNewReceiver, whatsNewIntentFilter);
    }

    /**
     * The preference XML is added in onCreate, so nothing is built here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        registerWhatsNewReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any findPreference call below, which would otherwise return null.
        addPreferencesFromResource(R.xml.preferences_customize);
        prefs = AccountRepository.getInstance(getContext());
        // PreferenceStore is used only by the exit-button switch at the end.
        PreferenceStore preferenceStore = new PreferenceStore(getContext());

        Preference messageviewer = findPreference("messageviewer");
        messageviewer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), CustomizeMessageViewerActivity.class));
                return false;
            }
        });

        // Index 6 holds a JSON-encoded MigrationState. The parsed object is shared by the
        // color-codes switch and the three color pickers, and the switch updates it in place.
        String migrationStateJson = prefs.getCurrentUserValue(6);
        Gson jsonMapper = new Gson();
        MigrationState migrationState = jsonMapper.fromJson(migrationStateJson, MigrationState.class);

        // Initialize theme
        String theme = prefs.getCurrentUserValue(19);
        // An unset or empty theme is saved as "basic" before the list reads it, so the lookup
        // below has a value to match.
        if (theme == null || theme.isEmpty()) {
            prefs.setKeyValueByIndex(19, "basic");
        }

        ListPreference themePreference = (ListPreference) findPreference("theme");
        if (themePreference != null) {
            // Finds the stored theme in R.array.themes and takes the entry at the same index in
            // R.array.themes_val. For example, a stored value equal to themes[2] selects
            // themes_val[2]. With no match themeSel stays empty, and if the value appears twice
            // the later index wins because the loop does not stop.
            List<String> arrayList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.themes)));
            String themeSel = "";
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).equals(prefs.getCurrentUserValue(19))) {
                    themeSel = getResources().getStringArray(R.array.themes_val)[i];
                }
            }

            themePreference.setValue(themeSel);

            themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ListPreference) preference).setValue(prefs.getCurrentUserValue(19));
                    return true;
                }
            });

            // Listen for theme changes
            themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Save the selected theme and recreate to apply changes
                    String selectedTheme = (String) newValue;
                    prefs.setKeyValueByIndex(19, selectedTheme);
                    if (getActivity() != null) {
                        getActivity().recreate();
                    }
                    // False stops the ListPreference from saving the value on its own; only the
                    // index-19 entry written above is kept.
                    return false;
                }
            });
        }

        String darkThemeValue = prefs.getCurrentUserString(AuthenticatorService.custDarkKey);
        SwitchPreference darkTheme = (SwitchPreference) findPreference("dark_theme");
        // The switch is checked only when the stored string is exactly "true".
        darkTheme.setChecked(darkThemeValue.equals("true"));
        darkTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The unboxed Boolean becomes "true" or "false", the string form these settings
                // are stored in.
                String value = String.valueOf((boolean) newValue);
                prefs.setCurrentKeyValue(AuthenticatorService.custDarkKey, value);
                ThemeUtils.applyTheme(getContext());
                // True lets the switch take the new state itself, since that state already matches
                // what was saved.
                return true;
            }
        });

        SwitchPreference showDisabledRecPreference = (SwitchPreference) findPreference("show_disabled_rec");

        String showDisabledRecValue = prefs.getCurrentUserString(AuthenticatorService.custMsgHideDisabledRecipientsKey);
        // An unset or empty value is saved as "true" first, so the switch below starts checked.
        // Boolean.valueOf returns true only for "true" in any letter case, and false otherwise,
        // including for null.
        if (showDisabledRecValue == null || showDisabledRecValue.isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custMsgHideDisabledRecipientsKey, "true");
        }

        showDisabledRecPreference.setChecked(Boolean.valueOf(prefs.getCurrentUserString(AuthenticatorService.custMsgHideDisabledRecipientsKey)));
        showDisabledRecPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                // Saves the value for the current account, then reads the stored string back to
                // set the switch and returns false. The switch therefore shows what was saved
                // rather than the raw tap.
                prefs.putUserData(AuthenticatorService.custMsgHideDisabledRecipientsKey, String.valueOf(value), prefs.getCurrentAccount());
                showDisabledRecPreference.setChecked(Boolean.valueOf(prefs.getCurrentUserString(AuthenticatorService.custMsgHideDisabledRecipientsKey)));
                return false;
            }
        });


        SwitchPreference colorCodes = (SwitchPreference) findPreference("colorcodes");

        String schedule_lbgsv = prefs.getCurrentUserString(AuthenticatorService.custScheduleLbgKey);
        // Unset background colors default to the theme's colorPrimary. The mask drops the alpha
        // byte and %06X prints six upper-case hex digits, so 0xFF3F51B5 is saved as "#3F51B5". The
        // homework and exam colors below follow the same rule.
        if (schedule_lbgsv == null || schedule_lbgsv.isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custScheduleLbgKey, String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(requireContext(), R.attr.colorPrimary))));
        }

        String homework_lbgsv = prefs.getCurrentUserString(AuthenticatorService.custHomeworkBgKey);
        if (homework_lbgsv == null || homework_lbgsv.isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custHomeworkBgKey, String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(requireContext(), R.attr.colorPrimary))));
        }

        String exams_lbgsv = prefs.getCurrentUserString(AuthenticatorService.custExamsBgKey);
        if (exams_lbgsv == null || exams_lbgsv.isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custExamsBgKey, String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(requireContext(), R.attr.colorPrimary))));
        }

        colorCodes.setTitle(getString(R.string.wilma_use_color_codes));
        colorCodes.setSummary(getString(R.string.wilma_use_color_codes_summary));
        // The switch mirrors MigrationState.getShown, and each color picker is enabled only while
        // that flag is false.
        colorCodes.setChecked(migrationState.getShown());

        Preference schedule_color = findPreference("scheduleColor");
        schedule_color.setEnabled(!migrationState.getShown());
        schedule_color.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens a picker seeded with the saved color: parseColor reads "#3F51B5", and the
                // shifts split it into red 0x3F (63), green 0x51 (81) and blue 0xB5 (181).
                int lbgsv = Color.parseColor(prefs.getCurrentUserString(AuthenticatorService.custScheduleLbgKey));
                ColorPicker colorPicker = new ColorPicker(getActivity(), (lbgsv >> 16) & 0xff, (lbgsv >> 8) & 0xff, lbgsv & 0xff);
                colorPicker.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        // The chosen color is stored in the same "#RRGGBB" form with alpha
                        // dropped, and the picker then closes itself.
                        prefs.setCurrentKeyValue(AuthenticatorService.custScheduleLbgKey, String.format("#%06X", (0xFFFFFF & color)));
                        colorPicker.dismiss();
                    }
                });


                colorPicker.show();
                return false;
            }
        });


        // Same picker flow as the schedule color, reading and writing the homework background key.
        Preference homework_color = findPreference("hwColor");
        homework_color.setEnabled(!migrationState.getShown());
        homework_color.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int lbgsv = Color.parseColor(prefs.getCurrentUserString(AuthenticatorService.custHomeworkBgKey));
                ColorPicker colorPicker = new ColorPicker(getActivity(), (lbgsv >> 16) & 0xff, (lbgsv >> 8) & 0xff, lbgsv & 0xff);
                colorPicker.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        prefs.setCurrentKeyValue(AuthenticatorService.custHomeworkBgKey, String.format("#%06X", (0xFFFFFF & color)));
                        colorPicker.dismiss();
                    }
                });
                colorPicker.show();
                return false;
            }
        });


        // Same picker flow again, for the exam background key.
        Preference exam_color = findPreference("examColor");
        exam_color.setEnabled(!migrationState.getShown());
        exam_color.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int lbgsv = Color.parseColor(prefs.getCurrentUserString(AuthenticatorService.custExamsBgKey));
                ColorPicker colorPicker = new ColorPicker(getActivity(), (lbgsv >> 16) & 0xff, (lbgsv >> 8) & 0xff, lbgsv & 0xff);
                colorPicker.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        prefs.setCurrentKeyValue(AuthenticatorService.custExamsBgKey, String.format("#%06X", (0xFFFFFF & color)));
                        colorPicker.dismiss();
                    }
                });
                colorPicker.show();
                return false;
            }
        });

        colorCodes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                // Updates the shared MigrationState in place and saves it back as JSON under
                // allKeys[6]. It then parses the stored JSON again to set the switch, so the
                // switch reflects what was saved.
                migrationState.setShown(value);
                prefs.putUserData(AuthenticatorService.allKeys[6], new Gson().toJson(migrationState), prefs.getCurrentAccount());
                colorCodes.setChecked(new Gson().fromJson(prefs.getCurrentUserValue(6), MigrationState.class).getShown());
                // The three pickers read the same object, so they are disabled while color codes
                // are on and enabled again when color codes are off.
                schedule_color.setEnabled(!migrationState.getShown());
                homework_color.setEnabled(!migrationState.getShown());
                exam_color.setEnabled(!migrationState.getShown());
                return false;
            }
        });

        WilmaClient2 client = WilmaClient2.getInstance(getContext());
        SwitchPreference whatsNewPreference = (SwitchPreference) findPreference("whatsnew_dialog");
        // Same inversion as in the broadcast receiver: the switch is checked when the what's-new
        // sheet has not been dismissed.
        whatsNewPreference.setChecked(!client.getPreferences().getBoolean("dismissedNew", false));
        whatsNewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                // The flag is stored as the inverse of the switch, together with a fixed
                // lastVersion, and apply writes it in the background. The switch is set by hand
                // because the listener returns false.
                client.getPreferences().edit().putBoolean("dismissedNew", !value).putInt("lastVersion", 463).apply();
                whatsNewPreference.setChecked(value);
                return false;
            }
        });

        SwitchPreference fwPreference = (SwitchPreference) findPreference("fireworks");
        // Single-element arrays let the anonymous listener below overwrite values captured in
        // onCreate, which plain local variables would not allow.
        final String[] fwValue = {prefs.getCurrentUserString(AuthenticatorService.custFireworksNewyearKey)};
        // An unset or empty value is saved as "true" and then read back, so the switch starts
        // checked.
        if (fwValue[0] == null || fwValue[0].isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custFireworksNewyearKey, "true");
        }

        fwValue[0] = prefs.getCurrentUserString(AuthenticatorService.custFireworksNewyearKey);
        final boolean[] fwValueBool = {Boolean.valueOf(fwValue[0])};
        fwPreference.setChecked(fwValueBool[0]);
        fwPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                // Saves the new value, reads it back and sets the switch from storage; returning
                // false leaves the switch state to this code.
                prefs.putUserData(AuthenticatorService.custFireworksNewyearKey, String.valueOf(value), prefs.getCurrentAccount());
                fwValue[0] = prefs.getCurrentUserString(AuthenticatorService.custFireworksNewyearKey);
                fwValueBool[0] = Boolean.valueOf(fwValue[0]);
                fwPreference.setChecked(fwValueBool[0]);
                return false;
            }
        });

        SwitchPreference snowPreference = (SwitchPreference) findPreference("snow");
        // Same pattern as the fireworks switch, with the snowflakes key and the same "true"
        // default.
        final String[] snowValue = {prefs.getCurrentUserString(AuthenticatorService.custSnowflakesKey)};

        if (snowValue[0] == null || snowValue[0].isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custSnowflakesKey, "true");
        }

        snowValue[0] = prefs.getCurrentUserString(AuthenticatorService.custSnowflakesKey);
        final boolean[] snowValueBool = {Boolean.valueOf(snowValue[0])};
        snowPreference.setChecked(snowValueBool[0]);
        snowPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                prefs.putUserData(AuthenticatorService.custSnowflakesKey, String.valueOf(value), prefs.getCurrentAccount());
                snowValue[0] = prefs.getCurrentUserString(AuthenticatorService.custSnowflakesKey);
                snowValueBool[0] = Boolean.valueOf(snowValue[0]);
                snowPreference.setChecked(snowValueBool[0]);
                return false;
            }
        });

        // Initialize exam arrangement
        String examsdef = prefs.getCurrentUserValue(26);
        // Index 26 defaults to "old" when it is unset or empty.
        if (examsdef == null || examsdef.isEmpty()) {
            prefs.setKeyValueByIndex(26, "old");
        }

        Preference themeListPreference = (ListPreference) findPreference("exams_default");
        if (themeListPreference != null) {
            // The change listener returns false, so the list never keeps its own value. This click
            // listener sets the value from index 26 each time before the dialog opens, which keeps
            // the marked entry in line with storage.
            themeListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ListPreference) preference).setValue(prefs.getCurrentUserValue(26));
                    return true;
                }
            });

            themeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String selectedTheme = (String) newValue;
                    // Only index 26 is written; returning false leaves the list's own value
                    // untouched.
                    prefs.setKeyValueByIndex(26, selectedTheme);
                    return false;
                }
            });
        }


        String examsStyleKey = prefs.getCurrentUserString(AuthenticatorService.custExamsStyleKey);
        // Defaults to "categorized" when unset or empty. The list below uses the same pattern as
        // the exams_default list: resync on click, then save and return false on change.
        if (examsStyleKey == null || examsStyleKey.isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custExamsStyleKey, "categorized");
        }

        Preference examsStylePreference = (ListPreference) findPreference("exams_style");
        if (examsStylePreference != null) {
            examsStylePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ListPreference) preference).setValue(prefs.getCurrentUserString(AuthenticatorService.custExamsStyleKey));
                    return true;
                }
            });

            examsStylePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String selectedTheme = (String) newValue;
                    prefs.setCurrentKeyValue(AuthenticatorService.custExamsStyleKey, selectedTheme);
                    return false;
                }
            });
        }

        String codeNameVal = prefs.getCurrentUserString(AuthenticatorService.custMsgShowDisabledKey);
        // Defaults to "both" when unset or empty, and the schedule_codenames list below uses the
        // same pattern.
        if (codeNameVal == null || codeNameVal.isEmpty()) {
            prefs.setCurrentKeyValue(AuthenticatorService.custMsgShowDisabledKey, "both");
        }

        Preference scheduleCodenamePreference = (ListPreference) findPreference("schedule_codenames");
        if (scheduleCodenamePreference != null) {
            scheduleCodenamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ListPreference) preference).setValue(prefs.getCurrentUserString(AuthenticatorService.custMsgShowDisabledKey));
                    return true;
                }
            });

            scheduleCodenamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String selectedTheme = (String) newValue;
                    prefs.setCurrentKeyValue(AuthenticatorService.custMsgShowDisabledKey, selectedTheme);
                    return false;
                }
            });
        }

        Preference hpOrder = findPreference("homepage_order");
        hpOrder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This button, like the stats and weather buttons below, only starts its activity;
                // nothing is saved here.
                startActivity(new Intent(getActivity(), HomepageOrderActivity.class));
                return false;
            }
        });

        Preference hpWhatsNew = findPreference("open_whatsnew");
        hpWhatsNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                WhatsNewSheet whatsNewSheet = new WhatsNewSheet();
                // The child fragment manager ties the sheet to this fragment rather than to the
                // host activity.
                whatsNewSheet.show(getChildFragmentManager(), whatsNewSheet.getTag());
                return false;
            }
        });

        Preference statsOrder = findPreference("stats_order");
        statsOrder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), StatsOrderActivity.class));
                return false;
            }
        });

        Preference weatherPref = findPreference("weather");
        weatherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), WeatherInfoActivity.class));
                return false;
            }
        });

        String visma_time = prefs.getCurrentUserString(AuthenticatorService.custHomepageVismaStyleRoleChangerKey);
        SwitchPreference vismarolePreference = (SwitchPreference) findPreference("homepage_vismastyle_rolechanger");
        // Read without a fallback; the switch is checked only when the value is exactly "true".
        vismarolePreference.setChecked(visma_time.equals("true"));
        vismarolePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = String.valueOf((boolean) newValue);
                prefs.setCurrentKeyValue(AuthenticatorService.custHomepageVismaStyleRoleChangerKey, value);
                return true;
            }
        });

        // Read with a fallback of "true". The fallback only decides the switch's first state, and
        // no default is written here.
        String hp_msg_showinbox_value = prefs.getCurrentUserStringOr(AuthenticatorService.custHomepageMsgInboxKey, "true");
        SwitchPreference showinboxPreference = (SwitchPreference) findPreference("homepage_msg_showinbox");
        showinboxPreference.setChecked(hp_msg_showinbox_value.equals("true"));
        showinboxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = String.valueOf((boolean) newValue);
                prefs.setCurrentKeyValue(AuthenticatorService.custHomepageMsgInboxKey, value);
                return true;
            }
        });

        // Same as the inbox switch, but with a fallback of "false".
        String foodcard_pimg_value = prefs.getCurrentUserStringOr(AuthenticatorService.custHomepageFoodcardPimgKey, "false");
        SwitchPreference foodcard_pimgPreference = (SwitchPreference) findPreference("homepage_foodcard");
        foodcard_pimgPreference.setChecked(foodcard_pimg_value.equals("true"));
        foodcard_pimgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = String.valueOf((boolean) newValue);
                prefs.setCurrentKeyValue(AuthenticatorService.custHomepageFoodcardPimgKey, value);
                return true;
            }
        });

        String classnameVal = prefs.getCurrentUserString(AuthenticatorService.custHomepageClassnameKey);

        // An empty value is saved as "true" and read back, so the class-name switch starts
        // checked.
        if (classnameVal.equals("")) {
            prefs.setCurrentKeyValue(AuthenticatorService.custHomepageClassnameKey, "true");
            classnameVal = prefs.getCurrentUserString(AuthenticatorService.custHomepageClassnameKey);
        }

        // The merged profile decides whether the switch can be used, and it is passed to the fetch
        // when the switch is turned on.
        final ChildProfile mergedProfile = prefs.getMergedCurrentProfile();
        ClassNameStore classNameStore = new ClassNameStore(getContext());

        SwitchPreference classnamePreference = (SwitchPreference) findPreference("classname_homepage");
        classnamePreference.setChecked(classnameVal.equals("true"));
        // Only profile types 2 and 4 can show the class name
        classnamePreference.setEnabled((mergedProfile.getType() == 2 || mergedProfile.getType() == 4));

        // Turning the switch on runs a class-name fetch before the switch shows as checked. The
        // listener reaches prefs, the context and the view through this fragment.
        classnamePreference.setOnPreferenceChangeListener(new ClassnameToggleListener(this, classnamePreference, classNameStore, mergedProfile));

        // Unlike the per-account settings, the exit-button flag lives in PreferenceStore's
        // preferences, with a fallback of "false".
        String exit_btn_value = preferenceStore.getPreferences().getString(PreferenceStore.PreferenceKeys.navExitEnabledKey, "false");
        SwitchPreference exit_btnPreference = (SwitchPreference) findPreference("exit_btn");
        exit_btnPreference.setChecked(exit_btn_value.equals("true"));
        exit_btnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = String.valueOf((boolean) newValue);
                preferenceStore.getPreferences().edit().putString(PreferenceStore.PreferenceKeys.navExitEnabledKey, value).apply();
                return true;
            }
        });

    }


    /**
     * Both fields stay null if registration never ran, and isRegistered guards against removing a
     * receiver that is not registered.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (localBroadcastManager != null && whatsNewReceiver != null) {
            if (localBroadcastManager.isRegistered(whatsNewReceiver))
                localBroadcastManager.unregister(whatsNewReceiver);
        }
    }

    @Override
    public void onResume() {
        ((SignInActivity2) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_customize);
        super.onResume();
    }
}
