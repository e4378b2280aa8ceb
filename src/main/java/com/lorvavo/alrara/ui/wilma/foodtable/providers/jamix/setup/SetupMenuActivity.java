/*
 * Shows the menu types of one kitchen and returns the one the user picks. onCreate reads the
 * "menu" kitchen and the "customer" extras and wraps each menu type with both into a MenuInfo for
 * CourseSelectAdapter. The result stays RESULT_CANCELED until the floating button returns the
 * selection as "selected_menu" with RESULT_OK. Without extras it cancels and closes at once.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.dialog.AppUtils;

import food.model.MenuInfo;

import java.util.ArrayList;
import java.util.List;

import app.messages2.MessagesFragment;

import app.model.Customer;
import app.model.Kitchen;
import app.model.MenuType;

import ui.selection.CourseSelectAdapter;

public class SetupMenuActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private CourseSelectAdapter courseAdapter;
    /**
     * Rebuilt in onCreate with one entry per menu type of the received kitchen, in the kitchen's
     * order.
     */
    private List<MenuInfo> menuInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the arrow returns RESULT_CANCELED, so the caller saves nothing.
                finish();
            }
        });
        recyclerView = findViewById(R.id.menusList);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setTitle(getTitle());

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            menuInfos.clear();
            Kitchen menu = (Kitchen) intent.getSerializableExtra("menu");
            Customer customer = (Customer) intent.getSerializableExtra("customer");
            for (MenuType menuType : menu.getMenuTypes()) {
                // Every MenuInfo shares the same customer and kitchen and differs only in menu
                // type; a kitchen with three menu types gives three rows.
                menuInfos.add(new MenuInfo(customer, menuType, menu));
            }
            courseAdapter = new CourseSelectAdapter(this, menuInfos, new CourseSelectAdapter.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position, MenuInfo menuInfo) {

                }
            });
            // A one-column grid, so rows stack like a list, with a spacing decoration of 20
            // between them.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
            recyclerView.addItemDecoration(new MessagesFragment.GridSpacingItemDecoration(1, 20, false));
            recyclerView.setAdapter(courseAdapter);
            // Set before any click, so back or up navigation reports a cancel.
            setResult(Activity.RESULT_CANCELED);
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuInfo selected = courseAdapter.getSelected();
                    if (selected == null) {
                        // With nothing picked, the activity stays open and shows a short hint.
                        AppUtils.showSnackbar(v, getString(R.string.select_foodtable_first), 2000);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("selected_menu", selected);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        } else {
            // Opened without extras, there is nothing to list, so it reports a cancel and closes.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
