/*
 * Shows a loading dialog, fetches the food provider list through WilmaClient2, then opens a
 * single-choice dialog of providers with the user's saved choice preselected. The list holds the
 * fetched Aroma restaurants (type 2) and DFJ venues (type 5) sorted by name, with four built-in
 * entries inserted at positions 0 to 3. The saved type id and the saved provider JSON from the
 * AccountRepository are turned into a list position for the initial selection. Confirming starts
 * the chosen entry's setup activity and passes the restaurant or venue as an extra.
 */
package app.chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;

import account.AccountRepository;
import app.menu3.Restaurant;
import app.menu4.Venue;
import app.model2.LoginProvider;
import app.schedule2.ProviderList;
import app.wilma.WilmaClient2;
import app.wilma.adapters.FoodProviderAdapter;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.ClearProviderSettings;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.SetupActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.AromaV2SetupActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ProviderPicker {
    public static void showProviderPicker(Context context, AccountRepository accountRepository) {
        WilmaClient2 wilmaClient = WilmaClient2.getInstance(context);
        // Both callback branches dismiss this dialog, so it stays up until the load ends one way
        // or the other.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(R.string.loading_providers);
        dialog.setMessage(context.getString(R.string.wilma_please_wait));
        dialog.show();
        wilmaClient.loadProviders(new WilmaClient2.ProviderListCallback() {

            // Orders by provider name with String.compareTo, so the order is case-sensitive and
            // follows character codes.
            private static int compareProviders(LoginProvider x, LoginProvider y) {
                return x.getProviderName().compareTo(y.getProviderName());
            }

            @Override
            public void onError(HashMap<String, String> errorMap, int responseCode) {
                // A failed load is mapped to an ErrorResult and shown in a dialog with only a
                // close button; no picker is shown.
                dialog.dismiss();
                ErrorResult result = ResponseErrorMapper.parseWebResponse(context, errorMap);
                new MaterialAlertDialogBuilder(context).setMessage(result.getTitle()).setTitle(result.getTitle()).setPositiveButton(R.string.close, null).show();
            }

            @Override
            public void onProviderListLoaded(ProviderList providerList, int responseCode) {
                dialog.dismiss();
                List<LoginProvider> loginProviderList = new ArrayList<>();

                // Each fetched restaurant becomes a type-2 entry carrying its Aromi config and the
                // restaurant itself, so the selection code can later match it by id.
                for (Restaurant restaurant : providerList.getProviders()) {
                    loginProviderList.add(new LoginProvider(2, SetupActivity.class, restaurant.getName(), null, restaurant.getAromi(), restaurant));
                }

                for (Venue venue : providerList.getDfjProviders()) {
                    // Venues whose media type is exactly "aromav2" open AromaV2SetupActivity and
                    // every other venue opens the DFJ setup activity; both kinds are type 5.
                    if (venue.getMedia().getType().equals("aromav2")) {
                        loginProviderList.add(new LoginProvider(5, AromaV2SetupActivity.class, venue.getName(), null, venue));
                    } else {
                        loginProviderList.add(new LoginProvider(5, com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.SetupActivity.class, venue.getName(), null, venue));
                    }
                }

                List<LoginProvider> sorted = new ArrayList<>(loginProviderList);

                Collections.sort(sorted, (x, y) -> compareProviders(x, y));

                // The built-in entries are inserted after sorting so they keep fixed positions: 0
                // none, 1 aivomenu, 2 jamix, 3 amica, followed by the sorted fetched entries. The
                // position mapping below relies on this layout.
                sorted.add(0, new LoginProvider(0, ClearProviderSettings.class, context.getString(R.string.nothing), null));
                sorted.add(1, new LoginProvider(1, com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.SetupActivity.class, context.getString(R.string.aivomenu), BitmapFactory.decodeResource(context.getResources(), R.drawable.aivomenu)));
                sorted.add(2, new LoginProvider(3, com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup.SetupActivity.class, context.getString(R.string.jamix), BitmapFactory.decodeResource(context.getResources(), R.drawable.jamix)));
                sorted.add(3, new LoginProvider(4, com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.setup.SetupActivity.class, context.getString(R.string.amica), BitmapFactory.decodeResource(context.getResources(), R.drawable.amica)));

                int currentProvider = 0;

                // The saved provider type id; if it is missing or not a number, parsing fails and
                // the id stays 0, which selects the first entry.
                try {
                    currentProvider = Integer.parseInt(accountRepository.getCurrentUserValue(21));
                } catch (Exception ignored) {

                }

                new StringBuilder().append("IDID: ").append(currentProvider);

                Object dfjRWState = null;

                try {
                    // Parsed only to learn whether the value under key 22 is non-null JSON; if
                    // parsing fails it stays null, which skips the venue lookup below. The same
                    // value is also handed to the adapter.
                    dfjRWState = new Gson().fromJson(accountRepository.getCurrentUserValue(22), Object.class);
                } catch (Exception e) {
                }

                Restaurant restaurant = null;

                try {
                    // The saved Aromi restaurant, used to find the matching type-2 entry; it stays
                    // null if absent or unparsable.
                    restaurant = new Gson().fromJson(accountRepository.getCurrentUserString(AuthenticatorService.foodAromiProviderKey), Restaurant.class);
                } catch (Exception e) {
                }


                int defaultSel = 0;

                // Map the saved provider to its position in the list; fall back to the first entry
                if (LoginProvider.isGeneralType(currentProvider)) {

                    // From here currentProvider turns from a saved type id into a list position.
                    // For ids that isGeneralType accepts, the saved restaurant is matched by id
                    // against the Aromi entries; with no match or no saved restaurant, position 0
                    // is used.
                    boolean status = false;

                    for (LoginProvider provider : sorted) {
                        if (!provider.isAromi()) continue;
                        if (restaurant == null || provider.getAromiProvider() == null) {
                            continue;
                        }
                        if (restaurant.getId().equals(provider.getAromiProvider().getId())) {
                            defaultSel = sorted.indexOf(provider);
                            new StringBuilder().append("POS: ").append(defaultSel);
                            status = true;
                            break;
                        }
                    }

                    if (status) {
                        currentProvider = defaultSel;
                    } else {
                        currentProvider = 0;
                    }
                } else if (LoginProvider.isExtendedType(currentProvider)) {

                    // For ids that isExtendedType accepts, the saved value is parsed again, this
                    // time as a Venue, and matched by id against the DFJ entries, again falling
                    // back to position 0.
                    boolean status = false;

                    if (dfjRWState != null) {
                        Venue dfjVenue = null;

                        try {
                            dfjVenue = new Gson().fromJson(accountRepository.getCurrentUserValue(22), Venue.class);
                        } catch (Exception e) {
                        }

                        for (LoginProvider provider : sorted) {
                            if (!provider.isDfj()) continue;
                            if (dfjVenue == null || provider.getDfjProvider() == null) {
                                continue;
                            }
                            if (dfjVenue.getId().equals(provider.getDfjProvider().getId())) {
                                defaultSel = sorted.indexOf(provider);
                                new StringBuilder().append("POS: ").append(defaultSel);
                                status = true;
                                break;
                            }
                        }
                    }

                    if (status) {
                        currentProvider = defaultSel;
                    } else {
                        currentProvider = 0;
                    }

                } else {
                    // Other ids map straight to positions: jamix (3) sits at position 2 and amica
                    // (4) at position 3, while 0 and 1 already equal their positions. For example,
                    // a saved id of 4 preselects position 3.
                    if (currentProvider == 3) {
                        currentProvider = 2;
                    } else if (currentProvider == 4) {
                        currentProvider = 3;
                    }
                }

                // The adapter gets the position plus the saved DFJ state and restaurant, and
                // setSingleChoiceItems is given the same position as its checked item.
                FoodProviderAdapter adapter = new FoodProviderAdapter(context, R.layout.foodprovider, sorted, currentProvider, dfjRWState, restaurant);
                adapter.notifyDataSetChanged();
                // No item listener is set; the chosen entry is read from the adapter when Continue
                // is pressed.
                new MaterialAlertDialogBuilder(context).setSingleChoiceItems(adapter, currentProvider, null).setPositiveButton(R.string.wilma_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int j) {
                        dialog.dismiss();
                        // Aromi entries pass their config under "aromiconfig" and the restaurant
                        // under "provider", DFJ entries pass the venue under "dfjProvider", and
                        // other entries start their setup activity with no extras. The
                        // Serializable casts throw if the object does not implement that
                        // interface.
                        Intent provSetup = new Intent(context, adapter.getSelectedItem().getSetupActivity());
                        if (adapter.getSelectedItem().isAromi()) {
                            provSetup.putExtra("aromiconfig", adapter.getSelectedItem().getAromiConfig());
                            provSetup.putExtra("provider", (Serializable) adapter.getSelectedItem().getAromiProvider());
                        } else if (adapter.getSelectedItem().isDfj()) {
                            provSetup.putExtra("dfjProvider", (Serializable) adapter.getSelectedItem().getDfjProvider());
                        }
                        context.startActivity(provSetup);
                    }
                }).create().show();
            }
        });
    }

}
