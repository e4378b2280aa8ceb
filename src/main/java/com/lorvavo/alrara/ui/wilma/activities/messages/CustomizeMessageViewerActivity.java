/*
 * Previews the message view and lets the user recolor four parts of it. The parts are the receiver
 * column, the sender column, the toggle button and the compose box. Two demo messages are shown
 * through MessageAdapter, one attributed to the current profile and one to a demo sender. Tapping
 * a message, the toggle, the compose card or the text field opens a color picker seeded with the
 * stored or default color. Each choice is saved as a "#RRGGBB" string in the account repository
 * under index 13, 14, 15 or 16 and applied at once. An empty or missing value means the theme
 * default, which the reset menu item restores by clearing all four entries.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.MessageAdapter;
import app.wilma.adapters.MessageViewHolder2;

import account.AccountRepository;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.views.AnimatingToggle;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import app.chat.ColorUtils;
import app.chat.ThemeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.base.SignInActivity2;

import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.Message2;

public class CustomizeMessageViewerActivity extends SignInActivity2 {
    private final String logTag = getClass().getSimpleName();


    private final int requestCodeFirst = 212;
    private final int requestCodeSecond = 213;
    private final int requestCodeThird = 2144;
    private final int requestCodeFourth = 2145;
    /**
     * Adapter over the two demo messages. Color changes for message columns take effect by
     * refreshing it.
     */
    private MessageAdapter adapter;
    private ChildProfile userSession;
    private AnimatingToggle buttonToggle;
    private CardView composeCard;
    private EditText messageEditText;
    private ImageView messageViewerBackground;
    private ImageButton inboxAttachButton;
    private ImageButton attachButton;
    /**
     * The brightness expression uses integer arithmetic, so it is truncated before widening to
     * double. Pure red (255,0,0) gives 76245 / 1000 = 76, which returns white. Yellow (255,255,0)
     * gives 225930 / 1000 = 225, which returns black.
     */
    private int contrastingColor(int color) {
        // Perceived brightness of the input color (0-255)
        double brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;

        // If the brightness is at least 120, return black, otherwise return white
        return brightness >= 120 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegate activity results
        super.onActivityResult(requestCode, resultCode, data);



    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final AccountRepository accountRepository =  AccountRepository.getInstance(CustomizeMessageViewerActivity.this);

        // Called before setContentView, so any theme it sets is already in effect when the layout
        // is inflated.
        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_customize_message_viewer);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The navigation arrow only finishes the activity. Colors are already saved when each is
        // picked, so nothing else needs storing on exit.
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        final List<Message2> messages = new ArrayList<>();
        final RecyclerView messagesView = findViewById(R.id.messagesView);
        buttonToggle = findViewById(R.id.button_toggle);
        attachButton = findViewById(R.id.attach_button);

        // Toggle color
        String toggleColor = accountRepository.getCurrentUserValue(15);
        // The toggle is first tinted with the theme's primary color. A stored index-15 color, if
        // present, overrides that tint just below.
        buttonToggle.getBackground().setColorFilter(ColorUtils.resolveAttrColor(this, R.attr.colorPrimary), PorterDuff.Mode.MULTIPLY);
        buttonToggle.getBackground().invalidateSelf();
        // Color.parseColor throws on a malformed string. Values saved by this screen are always
        // "#%06X" output, for example "#3366CC", which it accepts.
        if(toggleColor != null && !toggleColor.isEmpty()) {
            int colorInt = Color.parseColor(toggleColor);
            buttonToggle.getBackground().setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY);
            buttonToggle.getBackground().invalidateSelf();
            // The attach icon takes black or white from contrastingColor, so it stays readable on
            // the chosen toggle color.
            attachButton.setImageTintList(ColorStateList.valueOf(contrastingColor(colorInt)));

        }

        composeCard = findViewById(R.id.composeCard);
        messageEditText = findViewById(R.id.messageEditText);
        messageViewerBackground = findViewById(R.id.messageViewerBG);
        inboxAttachButton = findViewById(R.id.attachinbox);
        // Compose box background color
        String composeBoxColor = accountRepository.getCurrentUserValue(16);
        // Index 16 holds the compose box color. The text, hint and inbox-attach icon all get the
        // contrasting black or white so they remain legible on it.
        if(composeBoxColor != null && !composeBoxColor.isEmpty()){
            int colorInt = Color.parseColor(composeBoxColor);
            composeCard.getBackground().setColorFilter(Color.parseColor(composeBoxColor), PorterDuff.Mode.SRC_IN);
            messageEditText.setTextColor(contrastingColor(colorInt));
            messageEditText.setHintTextColor(contrastingColor(colorInt));
            inboxAttachButton.setColorFilter(contrastingColor(colorInt),PorterDuff.Mode.SRC_IN);
        }



        // The merged current profile supplies the id, type and name attributed to the first demo
        // message.
        userSession = accountRepository.getMergedCurrentProfile();

        final LinearLayout progressLayout = findViewById(R.id.messageViewerProgress);
        String senderId = userSession.getPrimusId()+":"+userSession.getType();

        // The first demo message carries the user's own id and type. The second uses -1 for both
        // with a demo sender name, so one message represents each side of a conversation.
        messages.add(new Message2("demoID-1", "<p>"+this.getString(R.string.demoMessage)+"</p>", new Date(), userSession.getPrimusId(), userSession.getType(), userSession.getName()));
        messages.add(new Message2("demoID-2", "<p>"+this.getString(R.string.demoMessage)+"</p>", new Date(), -1, -1,
                this.getString(R.string.demoSender)));
        adapter = new MessageAdapter(messages, accountRepository.getApiClient(), accountRepository, userSession.toFormRole(), this,  null,  new MessageViewHolder2.MessageActions() {

            @Override
            public void onSelectionChanged(int selectedCount, boolean isSelectMode) {
            }

            @Override
            public void onSelectionModeStarted() {
            }

            @Override
            public void onMessageClicked(int pos, Message2 message, int type) {
                String tag = logTag;
                new StringBuilder().append("TYPE").append(type);
                final ColorPicker colorDialog;
                ColorPickerCallback colorListener;
                // Type 1 edits index 14, the sender column, and falls back to the theme's primary
                // color. Any other type edits index 13, the receiver column, and falls back to the
                // fixed "#15A00B".
                if (type == 1) {
                    // Sender column color
                    String senderColor = accountRepository.getCurrentUserValue(14);
                    int intColor;
                    if (senderColor != null && !senderColor.isEmpty()) {
                        intColor = Color.parseColor(senderColor);
                    } else {
                        intColor = ColorUtils.resolveAttrColor(CustomizeMessageViewerActivity.this, R.attr.colorPrimary);
                    }

                    int red = Color.red(intColor);
                    int green = Color.green(intColor);
                    int blue = Color.blue(intColor);
                    // The picker is seeded with the current color's red, green and blue
                    // components. Alpha is not passed, so it opens on the color actually shown.
                    colorDialog = new ColorPicker(CustomizeMessageViewerActivity.this, red, green, blue);
                    // A separate final copy is needed because colorDialog is assigned in both
                    // branches. The anonymous callback cannot refer to it before it is definitely
                    // assigned.
                    final ColorPicker finalColorDialog = colorDialog;
                    colorListener = new ColorPickerCallback() {
                        @Override
                        public void onColorChosen(int color) {
                            // the color argument is an integer value in the format 0xAARRGGBB
                            finalColorDialog.dismiss();
                            // Masking with 0xFFFFFF drops the alpha byte, and %06X zero-pads to
                            // six digits. For example, 0xFF0000FF becomes "#0000FF".
                            String colorHex = String.format("#%06X", (0xFFFFFF & color));
                            accountRepository.setKeyValueByIndex(14, colorHex);
                            // Column colors are not applied to any view here. Every row is rebound
                            // so the adapter can read the new stored value.
                            messagesView.getAdapter().notifyDataSetChanged(); // Refresh the messages
                        }
                    };
                } else {
                    // Receiver column color
                    String receiverColor = accountRepository.getCurrentUserValue(13);
                    if(receiverColor == null || receiverColor.isEmpty()) {
                        receiverColor = "#15A00B";
                    }
                    int intColor = Color.parseColor(receiverColor);

                    int red = Color.red(intColor);
                    int green = Color.green(intColor);
                    int blue = Color.blue(intColor);
                    colorDialog = new ColorPicker(CustomizeMessageViewerActivity.this, red, green, blue);
                    final ColorPicker finalColorDialog = colorDialog;
                    colorListener = new ColorPickerCallback() {
                        @Override
                        public void onColorChosen(int color) {
                            // the color argument is an integer value in the format 0xAARRGGBB
                            finalColorDialog.dismiss();
                            String colorHex = String.format("#%06X", (0xFFFFFF & color));
                            accountRepository.setKeyValueByIndex(13, colorHex);
                            messagesView.getAdapter().notifyDataSetChanged(); // Refresh the messages
                        }


                    };
                }
                colorDialog.setCallback(colorListener);
                colorDialog.show();
            }



            @Override
            public void onAttachmentClicked(FileInfo attachment, int pos)
            {

            }
        }, getSupportFragmentManager(), true);

        // Once the adapter and layout manager are attached, the list is shown and the loading
        // layout is hidden, since the demo data needs no network load.
        messagesView.setAdapter(this.adapter);
        messagesView.setLayoutManager(new LinearLayoutManager(this));
        messagesView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);


        // Listeners
        buttonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is re-read on every click, so the picker opens on the most
                // recently saved color rather than the one read in onCreate.
                String togglesColor = accountRepository.getCurrentUserValue(15);
                int intColor;

                if (togglesColor != null && !togglesColor.isEmpty()) {
                    intColor = Color.parseColor(togglesColor);
                } else {
                    intColor = ColorUtils.resolveAttrColor(CustomizeMessageViewerActivity.this, R.attr.colorPrimary);
                }

                int red = Color.red(intColor);
                int green = Color.green(intColor);
                int blue = Color.blue(intColor);
                final ColorPicker colorDialog = new ColorPicker(CustomizeMessageViewerActivity.this, red, green, blue);

                colorDialog.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        // the color argument is an integer value in the format 0xAARRGGBB
                        colorDialog.dismiss();
                        String colorHex = String.format("#%06X", (0xFFFFFF & color));
                        accountRepository.setKeyValueByIndex(15, colorHex);
                        // The full ARGB value from the picker is used for the live tint, while
                        // only its RGB part is stored.
                        buttonToggle.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        buttonToggle.getBackground().invalidateSelf();

                        // mutate() gives this view its own drawable state, so changing its filter
                        // does not recolor other views that share the same drawable resource.
                        Drawable wrappedDrawable = attachButton.getDrawable().mutate();

                        wrappedDrawable.setColorFilter(contrastingColor(color),PorterDuff.Mode.SRC_IN);
                        attachButton.setImageDrawable(wrappedDrawable);
                    }
                });

                colorDialog.show();
            }
        });

        // The compose card and the text field both edit index 16 and update the same views. They
        // differ only in their default seed color.
        composeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String composeBoxColor = accountRepository.getCurrentUserValue(16);
                int intColor;
                if (composeBoxColor != null && !composeBoxColor.isEmpty()) {
                    intColor = Color.parseColor(composeBoxColor);
                } else {
                    intColor = ColorUtils.resolveAttrColor(CustomizeMessageViewerActivity.this, R.attr.colorPrimary);
                }
                int red = Color.red(intColor);
                int green = Color.green(intColor);
                int blue = Color.blue(intColor);
                final ColorPicker colorDialog = new ColorPicker(CustomizeMessageViewerActivity.this, red, green, blue);

                colorDialog.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        // the color argument is an integer value in the format 0xAARRGGBB
                        colorDialog.dismiss();
                        String colorHex = String.format("#%06X", (0xFFFFFF & color));
                        accountRepository.setKeyValueByIndex(16, colorHex);
                        // The listeners apply SRC_ATOP, while onCreate applies the stored color
                        // with SRC_IN. So the first pick in a session may blend differently than
                        // after a restart.
                        composeCard.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        composeCard.getBackground().invalidateSelf();

                        String tag = CustomizeMessageViewerActivity.this.logTag;

                        messageEditText.setTextColor(contrastingColor(color));
                        messageEditText.setHintTextColor(contrastingColor(color));

                        inboxAttachButton.setColorFilter(contrastingColor(color),PorterDuff.Mode.SRC_IN);


                    }
                });

                colorDialog.show();
            }
        });

        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String composeBoxColor = accountRepository.getCurrentUserValue(16);
                int intColor;
                if (composeBoxColor != null && !composeBoxColor.isEmpty()) {
                    intColor = Color.parseColor(composeBoxColor);
                } else {
                    // Without a stored color this picker starts at colorPrimaryDark, unlike the
                    // card's colorPrimary, though both save to the same index.
                    intColor = ColorUtils.resolveAttrColor(CustomizeMessageViewerActivity.this, R.attr.colorPrimaryDark);
                }
                int red = Color.red(intColor);
                int green = Color.green(intColor);
                int blue = Color.blue(intColor);
                final ColorPicker colorDialog = new ColorPicker(CustomizeMessageViewerActivity.this, red, green, blue);

                colorDialog.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        // the color argument is an integer value in the format 0xAARRGGBB
                        colorDialog.dismiss();
                        String colorHex = String.format("#%06X", (0xFFFFFF & color));
                        accountRepository.setKeyValueByIndex(16, colorHex);
                        composeCard.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        composeCard.getBackground().invalidateSelf();

                        String tag = CustomizeMessageViewerActivity.this.logTag;

                        messageEditText.setTextColor(contrastingColor(color));
                        messageEditText.setHintTextColor(contrastingColor(color));

                        inboxAttachButton.setColorFilter(contrastingColor(color),PorterDuff.Mode.SRC_IN);


                    }
                });

                colorDialog.show();
            }

        });



    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.msgviewer_customize, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clear the stored colors and restart the activity
        if (item.getItemId() == R.id.reset_cust) {
            // The empty string counts as unset in every check on this screen, so clearing indexes
            // 13 to 16 restores the theme and built-in defaults.
            AccountRepository.getInstance(CustomizeMessageViewerActivity.this).setKeyValueByIndex(
                    16,
                    ""
            );
            AccountRepository.getInstance(CustomizeMessageViewerActivity.this).setKeyValueByIndex(
                    15,
                    ""
            );
            AccountRepository.getInstance(CustomizeMessageViewerActivity.this).setKeyValueByIndex(
                    14,
                    ""
            );
            AccountRepository.getInstance(CustomizeMessageViewerActivity.this).setKeyValueByIndex(
                    13,
                    ""
            );
            // Finishing and starting a new instance rebuilds every view from the cleared values.
            // The tints already applied to the current views are not reset in place.
            finish();
            startActivity(new Intent(this, CustomizeMessageViewerActivity.class));
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
