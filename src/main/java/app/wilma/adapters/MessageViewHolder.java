/*
 * Binds one chat message to a list row. bind first applies the stored bubble color. It then checks
 * whether the message's hidden text is a JSON payload with an encryptMethod field and, if so,
 * decrypts it through the KeyManager. Next it swaps known smiley images for emoji characters and
 * fills an attachment list, either from the message's cached attachments or by loading each
 * attachment link through WilmaClient2. When decryption cannot proceed, bind shows the notice and
 * returns early with a tap-to-retry listener; otherwise it renders the HTML body, timestamp,
 * avatar, click and selection handlers, and emoji text size. The small helpers derive avatar
 * colors, check file paths and animate selection, and the inner TableLinkSpan opens tables using
 * the sender name that bind stored last.
 */
package app.wilma.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.others.TableViewer;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;

import account.AccountRepository;
import app.chat.AccountType;
import app.chat.ColorUtils;
import app.chat.EmojiUtils;
import app.chat.ResponseParser;
import app.chat.ThemeUtils;
import app.crypto.DecryptResult;
import app.crypto.EncryptedMessage;
import app.crypto.KeyManager;
import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.TeacherRecipient;
import app.sync.DateUtils2;
import app.wilma.WilmaClient2;
import org.apache.commons.lang3.StringUtils;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    private static final String TAG = MessageViewHolder.class.getSimpleName();
    private final Intent intent = new Intent();
    private final RelativeLayout profileContainer;
    private final TextView senderNameView;
    private final HtmlTextView messageBody;
    private final TextView sendStatusView;
    private final ImageView profileImage;
    private final TextView senderInitialView;
    private final Context context;
    private final WilmaClient2 wilmaClient;
    private final ImageView encryptionStatusIcon;
    /**
     * Taken from the layout's initial drawable so that each bind can reset the icon first. A
     * recycled row would otherwise keep the decrypted, warning or error icon of the message it
     * showed before.
     */
    private final Drawable defaultEncryptionIcon;
    private final KeyManager cryptoHelper;
    /**
     * Fixed for the life of the holder. When true, taps report the message through
     * onMessageClicked instead of toggling selection, and no long-press handlers are installed.
     */
    private final boolean selectionMode;
    private final View messageBoxRoot;
    private final RecyclerView attachmentsList;
    private final ChildProfile userInfo;
    private final MessageViewHolder2.MessageActions messageListener;
    private final Vibrator vibrator;
    /**
     * Replaced by a new adapter on every bind. Load callbacks started by earlier binds keep the
     * adapter reference they captured.
     */
    private AttachmentAdapter attachmentAdapter;
    /**
     * Written at the start of each bind and read by TableLinkSpan when a table link is tapped.
     */
    private String lastSenderName;
    private final AccountRepository preferences;

    private final FragmentManager fragmentManager;

    /**
     * Only looks up views and stores collaborators. No listeners or content are set until bind
     * runs.
     */
    MessageViewHolder(View itemView, WilmaClient2 wilmaClient, AccountRepository sharedPreferences, ChildProfile userInfo, Context context, KeyManager crypto, MessageViewHolder2.MessageActions listener, FragmentManager fragmentManager, boolean selectionMode, Vibrator vibrator) {
        super(itemView);
        messageBody = itemView.findViewById(R.id.shortMessageBody);
        sendStatusView = itemView.findViewById(R.id.text_send_status);
        senderNameView = itemView.findViewById(R.id.sender_message_name);
        profileContainer = itemView.findViewById(R.id.image_message_profile);
        profileImage = itemView.findViewById(R.id.profilePicture);
        senderInitialView = itemView.findViewById(R.id.senderFirstLetter);
        cryptoHelper = crypto;
        attachmentsList = itemView.findViewById(R.id.attachmentsView);
        messageBoxRoot = itemView.findViewById(R.id.messageboxRoot);
        encryptionStatusIcon = itemView.findViewById(R.id.encryptionStatus);
        defaultEncryptionIcon = encryptionStatusIcon.getDrawable();
        messageListener = listener;
        this.context = context;
        this.wilmaClient = wilmaClient;
        this.userInfo = userInfo;
        this.preferences = sharedPreferences;
        this.fragmentManager = fragmentManager;
        this.selectionMode = selectionMode;
        this.vibrator = vibrator;
    }

    /**
     * Weights the channels by 299, 587 and 114, sums them in int arithmetic and divides by 1000
     * before widening to double, so the fraction is dropped. Pure red (255,0,0) gives 76245/1000 =
     * 76, which is below 128, so white text is returned. White (255,255,255) gives 255, so black
     * text is returned.
     */
    public static int contrastTextColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        double yiq = (red * 299 + green * 587 + blue * 114) / 1000;
        return (yiq >= 128) ? Color.BLACK : Color.WHITE;
    }

    // Simple string hash, used to derive a stable avatar color
    private int hashString(String str) {
        // Each step computes chr + 31 * hash, with int overflow wrapping, so long inputs can
        // produce negative values. For "ab": 'a' gives 97, then 98 + 97 * 31 = 3105.
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            char chr = str.charAt(i);
            hash = chr + ((hash << 5) - hash);
        }
        return hash;
    }

    private String toHexColor(int color) {
        // Masking keeps the low 24 bits, so even a negative hash yields six hex digits with no
        // alpha byte. For example, 3105 is 0x000C21 and formats as "#000C21".
        return String.format("#%06X", (0xFFFFFF & color)).toUpperCase();
    }

    /**
     * Returns true only when the text parses as a JSON object that has an encryptMethod key. Text
     * that is not a JSON object, such as plain text or HTML, makes the constructor throw
     * JSONException and yields false.
     */
    private boolean isEncryptedPayload(String encryptedStringOrUnencrypted) {
        boolean validEncryptedString = true;
        try {
            JSONObject jsonObj = new JSONObject(encryptedStringOrUnencrypted);
            if (!jsonObj.has("encryptMethod")) {
                validEncryptedString = false;
            }
        } catch (JSONException e) {
            validEncryptedString = false;
        }
        return validEncryptedString;
    }

    private static boolean handleLinkClick(View view, String ok, String spanSequence) {
        return false;
    }

    /**
     * Hashes only the sender ID, so every message from the same sender maps to the same string and
     * hence the same avatar color. BigInteger with signum 1 treats the digest as positive, and
     * toString(16) drops leading zero digits, so the loop pads the result back to the 32 hex
     * characters of a 128-bit MD5. If the digest cannot be computed, the exception is printed and
     * null is returned.
     */
    private String messageHash(Message2 message) {
        String messageRaw = String.valueOf(message.getSenderId());
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(messageRaw.getBytes());
            byte[] digest = md.digest();
            md5 = new BigInteger(1, digest).toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * status is the adapter's selection mode. Outside selection mode, and for selected messages
     * inside it, the row is brought back to full opacity; unselected rows in selection mode are
     * dimmed to 0.2. Each branch checks the current alpha first, so rebinding a row already at its
     * target starts no animation.
     */
    private void animateSelection(Message2 message, View view, boolean status) {
        if (!status) {
            if (view.getAlpha() != 1f) {
                AlphaAnimation fadeOut = new AlphaAnimation(0.2f, 1);
                fadeOut.setDuration(80);
                // The alpha is set to 1 immediately, and the AlphaAnimation only plays an 80 ms
                // fade from 0.2 on top of it. The final state therefore does not depend on the
                // animation finishing.
                view.setAlpha(1);
                view.startAnimation(fadeOut);
            }
        } else {
            if (message.isDecrypted()) {
                if (view.getAlpha() != 1f) {
                    AlphaAnimation fadeOut = new AlphaAnimation(0.2f, 1);
                    fadeOut.setDuration(80);
                    view.setAlpha(1);
                    view.startAnimation(fadeOut);
                }
            } else {
                // Dimming uses the view's property animator, so the real alpha ends at 0.2. The
                // next bind's alpha check then sees the row as already dimmed.
                if (view.getAlpha() == 1f) {
                    view.setVisibility(View.VISIBLE);
                    view.animate()
                            .alpha(0.2f)
                            .setDuration(80)
                            .setListener(null);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * Appending the separator means the base directory itself does not count as inside, nor does a
     * sibling sharing its prefix, such as Downloads2 next to Downloads. Any IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cuts at the last dot repeatedly until no dot remains, which removes everything from the
     * first dot on. For example, "wink_smile.gif" becomes "wink_smile" and "a.b.png" becomes "a".
     * Null and empty input are returned unchanged.
     */
    private String stripExtension(String str) {
        if (str != null && str.length() > 0) {
            while (str.contains(".")) {
                str = str.substring(0, str.lastIndexOf('.'));
            }
        }
        return str;
    }

    void bind(final Message2 message, final int position, int color, MessageAdapter adapter) {
        boolean messageInvalid = false;
        // Stored before anything else so TableLinkSpan sees this message's sender even when bind
        // returns early.
        lastSenderName = message.getSender();

        // Bubble background color from preferences
        try {
            // A trial parse only. If Color.parseColor rejects the stored value, it is cleared, so
            // the parseColor calls below only ever see a parsable or empty value.
            int chatSenderBubbleColor = Color.parseColor(preferences.getCurrentUserValue(13));
        } catch (Exception e){
            preferences.setKeyValueByIndex(13, "");
        }
        String chatSenderBubbleColorHex = preferences.getCurrentUserValue(13);
        // With a custom color, the bubble background is tinted and the body text and link colors
        // are chosen for contrast against it. Without one, only dark mode changes anything: the
        // link color is derived from the theme's primary color.
        if (chatSenderBubbleColorHex != null && !chatSenderBubbleColorHex.isEmpty()) {
            messageBoxRoot.getBackground().setColorFilter(Color.parseColor(chatSenderBubbleColorHex), PorterDuff.Mode.SRC_IN);
            messageBody.setTextColor(contrastTextColor(Color.parseColor(chatSenderBubbleColorHex)));
            messageBody.setLinkTextColor(ColorUtils.ContrastColors.getReadableTextColor(Color.parseColor(chatSenderBubbleColorHex)));
        } else if (ThemeUtils.isDarkMode(context)) {
            messageBody.setLinkTextColor(ColorUtils.ContrastColors.getReadableTextColor(ColorUtils.resolveAttrColor(context, R.attr.colorPrimary)));
        }

        String hiddenText = ResponseParser.getHiddenText(message);
        encryptionStatusIcon.setImageDrawable(defaultEncryptionIcon);
        // Decryption runs only for payloads that isEncryptedPayload recognizes. Other messages
        // keep their HTML and the default icon set just above.
        if ((isEncryptedPayload(hiddenText))) {
            if (cryptoHelper != null) {
                Gson jsonMapper = new Gson();
                EncryptedMessage encryptedMessage = jsonMapper.fromJson(hiddenText, EncryptedMessage.class);
                // If any of the three fields is missing, nothing changes: the icon stays default,
                // messageInvalid stays false, and the message renders as ordinary content.
                if (encryptedMessage.getEncryptMethod() != null && encryptedMessage.getMessage() != null && encryptedMessage.getRecipientKeys() != null) {
                    encryptionStatusIcon.setImageResource(R.drawable.ic_enhanced_encryption_black_24dp);
                    // Only the "WPlusRSA" method is decrypted. Any other method marks the message
                    // invalid and shows a warning icon with an unknown-type notice.
                    if (!encryptedMessage.getEncryptMethod().equals("WPlusRSA")) {
                        messageInvalid = true;
                        encryptionStatusIcon.setImageResource(R.drawable.ic_wilma_warning);
                        messageBody.setText(context.getString(R.string.wpluscrypt_unknown_type));
                    } else {
                        // On success the decrypted content is stored on the message through
                        // setHtml. On failure the error text from the result replaces the body and
                        // the message is marked invalid.
                        DecryptResult decodedMessage = cryptoHelper.decrypt(context, encryptedMessage);
                        if (decodedMessage.isSuccess()) {
                            encryptionStatusIcon.setImageResource(R.drawable.ic_decrypted);
                            message.setHtml(decodedMessage.getContent());
                        } else {
                            messageInvalid = true;
                            encryptionStatusIcon.setImageResource(R.drawable.ic_error);
                            messageBody.setText(decodedMessage.getError());
                        }
                    }
                }
            } else {
                // An encrypted payload with no KeyManager cannot be read, so the body shows a
                // notice and bind later returns early.
                messageInvalid = true;
                encryptionStatusIcon.setImageResource(R.drawable.ic_wilma_warning);
                messageBody.setText(context.getString(R.string.wpluscrypt_encryptionhelper_stopped));
            }
        }
        // Shared by the attachment adapter and the load callbacks below. The callbacks append to
        // this list and then notify the adapter, so it must be the same list object the adapter
        // was built with.
        List<FileInfo> list = new ArrayList<>();
        // Parse html
        Document msgContent = Jsoup.parse(message.getContentHtml());

        // Replace smiley images with emojis
        for (Element it : msgContent.body().getElementsByTag("img")) {
            // Only img tags whose src contains the smiley/images/ marker are considered. The text
            // after the marker, with its extension stripped, selects the emoji; keys with no
            // matching case are left as images.
            if (it.attributes().hasKey("src")) {
                String src_el = it.attributes().get("src");
                if (src_el.contains("smiley/images/")) {
                    String smileyImgKey = stripExtension(src_el.split("smiley/images/")[1]);
                    switch (smileyImgKey) {
                        case "wink_smile": {
                            // String.replace swaps every copy of the element's Jsoup
                            // serialization. A change therefore only happens where that serialized
                            // form appears verbatim in the stored HTML. Each case below does the
                            // same with its own emoji.
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE09"));
                            break;
                        }
                        case "teeth_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE01"));
                            break;
                        }
                        case "regular_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE42"));
                            break;
                        }
                        case "tongue_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE1B"));
                            break;
                        }
                        case "confused_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE15"));
                            break;
                        }
                        case "sad_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\u2639\uFE0F"));
                            break;
                        }
                        case "cry_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE2D"));
                            break;
                        }
                        case "embarrassed_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE1F"));
                            break;
                        }
                        case "sick":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83E\uDD27"));
                            break;
                        case "whistling":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83C\uDFB6"));
                            break;
                        case "unsure":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE33"));
                            break;
                        case "angry_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE20"));
                            break;
                        }
                        case "omg_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE2F"));
                            break;
                        }
                        case "angel_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE07"));
                            break;
                        }
                        case "shades_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83E\uDD13"));
                            break;
                        }
                        case "devil_smile": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE08"));
                            break;
                        }
                        case "kiss": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE18"));
                            break;
                        }
                        case "heart": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\u2764\uFE0F"));
                            break;
                        }
                        case "broken_heart": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDC94"));
                            break;
                        }
                        case "thumbs_up": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDC4D"));
                            break;
                        }
                        case "thumbs_down": {
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDC4E"));
                            break;
                        }
                        case "envelope":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\u2709\uFE0F"));
                            break;
                        case "lightbulb":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDCA1"));
                            break;
                        case "cheerful":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE03"));
                            break;
                        case "w00t":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE2E"));
                            break;
                        case "alien":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDC7D"));
                            break;
                        case "silly":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE43"));
                            break;
                        case "blink":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83E\uDD74"));
                            break;
                        case "whatchutalkingabout_smile":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE10"));
                            break;
                        case "ninja":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE0E"));
                            break;
                        case "ermm":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE12"));
                            break;
                        case "dizzy":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE35"));
                            break;
                        case "pinch":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE16"));
                            break;
                        case "sleeping":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE34"));
                            break;
                        case "wassat":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83E\uDD28"));
                            break;
                        case "sideways":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE06"));
                            break;
                        case "getlost":
                            message.setContentHtml(message.getContentHtml().replace(it.toString(), "\uD83D\uDE41"));
                            break;
                    }
                }
            }
        }

        // Built fresh for each bind around the shared list. The listener decides how a tapped
        // attachment is opened.
        attachmentAdapter = new AttachmentAdapter(
                context,
                list,
                new AttachmentAdapter.AttachmentListener() {
                    @Override
                    public void onAttachmentDownload(int position, FileInfo file, String mimeType) {
                        Intent intent;
                        String title;
                        // Image attachments are looked up in the app's private attachment
                        // directory under a name built from the file ID. If that file is not
                        // there, the tap does nothing.
                        if (file.getMimetype() != null && file.getMimetype().contains("image")) {
                            final File attachmentsDir = new File(context.getFilesDir(), AttachmentViewHolder.attachmentDirName);
                            final File downloadedAttachment = new File(attachmentsDir, "alrara-attachment-" + file.getFileId() + AttachmentViewHolder.fileExtension);
                            // Attachment has not been downloaded yet
                            if (!downloadedAttachment.exists()) {
                                return;
                            }
                            // File exists and can be opened and shown
                            intent = new Intent(Intent.ACTION_VIEW);
                            Uri fileUri;
                            // From API 24 the file is exposed through FileProvider with this
                            // authority, which must match a provider the app declares. Older
                            // releases pass a plain file URI.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                fileUri = FileProvider.getUriForFile(
                                        context,
                                        context.getPackageName() + ".attachmentprovider",
                                        downloadedAttachment
                                );
                            } else {
                                fileUri = Uri.fromFile(downloadedAttachment);
                            }
                            // Every activity returned for the view intent is granted read and
                            // write access to the URI before the chooser is shown.
                            List<ResolveInfo> resInfoList = context.getPackageManager()
                                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(
                                        packageName, fileUri,
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                );
                            }
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(fileUri, "image/*");
                            title = context.getString(R.string.attachment_img_app_select);
                        } else {
                            // Check whether the file exists
                            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File downloadedFile = new File(downloadsDir + "/" + file.getFilename());
                            // A file name with path segments such as "../" could resolve outside
                            // Downloads. The canonical-path check rejects such names, and the tap
                            // is ignored.
                            if (!isInsideDirectory(downloadsDir, downloadedFile)) {
                                return;
                            }
                            // A file that has not been downloaded yet is handed to the listener
                            // with its position, and nothing is opened.
                            if (!downloadedFile.exists()) {
                                // Download the file
                                messageListener.onAttachmentClicked(file, position);
                                return;
                            }
                            // File exists, open it
                            Uri uri;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(
                                        context,
                                        context.getApplicationContext().getPackageName() + ".attachmentprovider",
                                        downloadedFile
                                );
                            } else {
                                uri = Uri.fromFile(downloadedFile);
                            }
                            // Check if the file is apk
                            if (mimeType.contains(AttachmentAdapter.apkMimeType)) {
                                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, mimeType);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            title = context.getString(R.string.attachment_app_select);
                        }
                        // The chooser title differs between images and other files.
                        context.startActivity(Intent.createChooser(intent, title));

                    }

                    @Override
                    public void onAttachmentView(int position, FileInfo file) {
                        // Viewing goes straight to the listener, whether or not the file exists
                        // locally.
                        messageListener.onAttachmentClicked(file, position);
                    }
                },
                true);
        attachmentsList.setLayoutManager(new LinearLayoutManager(context));
        attachmentsList.setAdapter(attachmentAdapter);
        // Captured so the async callbacks notify the adapter of this bind even after a later bind
        // replaces the field.
        final AttachmentAdapter boundAdapter = attachmentAdapter;
        Elements allA = msgContent.body().getElementsByTag("a");
        // Counts attachment anchors so the callbacks know when every load has reported. With 3
        // anchors, the list is written to the message on the third callback, whether it was a
        // success or an error.
        int linkCount = 0;
        for (Element a : allA) {
            if (a.attributes().hasKey("href") && a.attributes().get("href").contains("https://attachments.example/attachment/?id")) {
                linkCount++;
            }
        }
        final int attachmentLinkCount = linkCount;
        // Load attachments
        if (message.getAttachments().isEmpty()) {
            for (Element it : allA) {
                if (it.attributes().hasKey("href") && it.attributes().get("href").contains("https://attachments.example/attachment/?id")) {
                    Uri attachmentUri = Uri.parse(it.attributes().get("href"));
                    // The id query parameter of the anchor's href names the attachment to load.
                    String mediaId = attachmentUri.getQueryParameter("id");
                    wilmaClient.loadAttachment(new WilmaClient2.DataListener() {
                        @Override
                        public void onFileLoaded(FileInfo file, int responseCode) {
                            list.add(file);
                            boundAdapter.notifyItemInserted(boundAdapter.getItemCount() - 1);
                            // The list is written back to the message once it holds one entry per
                            // attachment anchor in the body.
                            if (list.size() == attachmentLinkCount) {
                                message.setAttachments(list);
                            }
                        }

                        @Override
                        public void onFilesLoaded(List<FileInfo> l, int responseCode) {

                        }

                        @Override
                        public void onError(HashMap<String, String> ok, int responseCode) {
                            // A failed load still adds an entry built from the ID, a generic name,
                            // a download URL on the client's base URL and the original href. This
                            // lets the list still reach attachmentLinkCount.
                            list.add(new FileInfo(
                                    attachmentUri.getQueryParameter("id"),
                                    context.getString(R.string.wilma_attachment),
                                    wilmaClient.getBaseUrl() + "/v3/attachments/download/?id=" + attachmentUri.getQueryParameter("id"),
                                    it.attributes().get("href")
                            ));
                            boundAdapter.notifyItemInserted(boundAdapter.getItemCount() - 1);
                            if (list.size() == attachmentLinkCount) {
                                message.setAttachments(list);
                            }
                        }

                        @Override
                        public void onMessageSent(String error, Message3 message, int i, int responseCode) {

                        }

                        @Override
                        public void onMessageContentLoaded(String error, Message3 message, int i, int responseCode) {

                        }

                        @Override
                        public void onMessagesLoaded(List<Message3> messages, String error, int responseCode) {

                        }

                        @Override
                        public void onTeachersLoaded(List<TeacherRecipient> recipients, int responseCode) {

                        }

                        @Override
                        public void onMessageLoaded(Message3 message, int responseCode) {

                        }

                        @Override
                        public void onMessagesMarkedRead(int responseCode) {

                        }

                        @Override
                        public void onMessageSent(int responseCode) {

                        }

                        @Override
                        public void onMessageArchived(int responseCode) {

                        }

                        @Override
                        public void onMessageUnarchived(int responseCode) {

                        }

                        @Override
                        public void onMessageRestored(int responseCode, boolean status) {

                        }

                        @Override
                        public void onReplyLoaded(int responseCode, int progress, Message3 message, Message2 data) {

                        }

                        @Override
                        public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, int responseCode) {

                        }
                    }, mediaId);
                    // The anchor is removed from the stored HTML right after its load is started,
                    // so the rendered body does not repeat the link.
                    message.setContentHtml(message.getContentHtml().replace(it.toString(), ""));
                }
            }
        } else {
            // Cached attachments are shown directly, without contacting the server.
            list.addAll(message.getAttachments());
            attachmentAdapter.notifyDataSetChanged();
        }
        // An invalid message keeps the notice set above as its body. Tapping the row or body sets
        // the encrypt result to -2 and runs bind again with the same arguments. Returning here
        // skips HTML rendering, the timestamp, the avatar and the selection handlers.
        if (messageInvalid) {
            messageBody.setMovementMethod(LinkMovementMethod.getInstance());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    message.setEncryptResult(-2);
                    bind(message, position, color, adapter);
                }
            });
            messageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    message.setEncryptResult(-2);
                    bind(message, position, color, adapter);
                }
            });
            return;
        }


        // Links tapped inside the rendered HTML are passed to handleLinkClick, and its result is
        // returned to the HtmlTextView.
        messageBody.setOnClickATagListener((widget, spannedText, href) -> {
            return handleLinkClick(widget, spannedText, href);
        });

        // Tables in the body are drawn as a link labelled with the open_table string. Tapping it
        // runs TableLinkSpan.onClick.
        messageBody.setClickableTableSpan(new TableLinkSpan());

        DrawTableLinkSpan drawTableLinkSpan = new DrawTableLinkSpan();
        drawTableLinkSpan.setTableLinkText(context.getString(R.string.open_table));

        messageBody.setDrawTableLinkSpan(drawTableLinkSpan);
        // If HtmlTextView fails on the markup, the exception is printed and HtmlCompat renders the
        // same HTML in compact mode instead.
        try {
            messageBody.setHtml(message.getContentHtml());
        } catch (Exception e) {
            e.printStackTrace();
            messageBody.setText(HtmlCompat.fromHtml(message.getContentHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        // Set after rendering so that links are clickable in both the HtmlTextView output and the
        // fallback text.
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());

        // Scans the text of each paragraph in the original parse, which finds plain-text URLs that
        // are not wrapped in anchors.
        for (Element it : msgContent.getElementsByTag("p")) {


            String textToCheck = it.text();

            Matcher matcher = URL_PATTERN.matcher(textToCheck);
            while (matcher.find()) {
                // The substring runs from the start of group 1 to the end of the whole match,
                // dropping the leading separator character.
                String mLuckLink = textToCheck.substring(
                        matcher.start(1),
                        matcher.end());
                // The matched link is quoted, so it matches literally anywhere in the text.
                String mLuckLinkFormat = Pattern.quote(mLuckLink);
                // Quoting makes characters such as '.', '?' and '+' in the link match themselves
                // rather than act as regex operators.
                MessageViewHolder2.addLinks(messageBody, mLuckLinkFormat, mLuckLink);
            }
        }
        // Both formats use the default locale.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Calendar today = Calendar.getInstance();
        Calendar msgTime = Calendar.getInstance();
        msgTime.setTime(message.getTimeStamp());
        // Same day needs both day-of-year and year to match. The week check compares the first days
        // of both weeks in the default locale.
        boolean sameDay = today.get(Calendar.DAY_OF_YEAR) == msgTime.get(Calendar.DAY_OF_YEAR)
                && today.get(Calendar.YEAR) == msgTime.get(Calendar.YEAR);
        // A message from today shows its time, one from earlier in the same week shows a weekday
        // name, and anything else shows the date.
        if (sameDay) {
            sendStatusView.setText(formatTime.format(message.getTimeStamp()));
        } else if (DateUtils2.isSameWeek(today.getTime(), msgTime.getTime())) {
            // DAY_OF_WEEK counts from Sunday = 1. Wednesday, 4, becomes 3 here, and getWeekdayName
            // reads entry 2.
            int dayOfWeekIndex = msgTime.get(Calendar.DAY_OF_WEEK) - 1;
            sendStatusView.setText(getWeekdayName(dayOfWeekIndex));
        } else {
            sendStatusView.setText(formatDate.format(message.getTimeStamp()));
        }

        // Load user profile photo
        profileImage.setVisibility(View.GONE);
        // The initial letter is shown by default and is hidden only when Picasso finishes loading
        // a picture.
        senderInitialView.setVisibility(View.VISIBLE);
        try {
            String sType = null;
            // Sender types 1, 2 and 3 map to teacher, student and personnel. Any other type makes
            // no picture request, and any exception while building the request is ignored, leaving
            // the letter avatar.
            if (message.getSenderType() == 1) {
                sType = AccountType.TEACHER.getValue();
            } else if (message.getSenderType() == 2) {
                sType = AccountType.STUDENT.getValue();
            } else if (message.getSenderType() == 3) {
                sType = AccountType.PERSONNEL.getValue();
            }
            if (sType != null) {
                String imageUrl = wilmaClient.getProfilePictureUrl(message.getSenderId(), sType, userInfo.getWilmaServerUrl(), userInfo.getCookies(), true);
                Picasso.get().load(imageUrl).into(profileImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        senderInitialView.setVisibility(View.GONE);
                        profileImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure the image stays hidden and the letter avatar remains.
                        profileImage.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception ignored) {
        }
        senderNameView.setText(message.getSender());
        // The avatar letter is the first character of the sender name, in upper case.
        senderInitialView.setText(message.getSender().substring(0, 1).toUpperCase());

        // The avatar background comes from the sender's MD5 hex string, hashed with hashString and
        // masked to RGB, so a given sender always gets the same color. The letter color is chosen
        // for contrast against that background.
        String messageHash = toHexColor(hashString(messageHash(message)));
        int foreColor = contrastTextColor(Color.parseColor(messageHash));
        senderInitialView.setTextColor(foreColor);
        profileContainer.setBackgroundColor(Color.parseColor(messageHash));


        if (!selectionMode) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The first long press turns selection on for the whole adapter, marks this
                    // message selected through its decrypted flag, and vibrates for 55 ms. It then
                    // redraws every row so each applies its dimming. While selection is already
                    // active, further long presses change nothing but are still consumed.
                    if (!adapter.isSelectionMode()) {
                        message.setDecrypted(true);
                        adapter.setSelectionMode(true);
                        vibrator.vibrate(55);
                        messageListener.onSelectionModeStarted();
                        adapter.notifyDataSetChanged();
                    }
                    // Returning true consumes the long press, so the release does not reach the
                    // click listener.
                    return true;
                }
            });
            // Same behaviour on the body, so a long press on the message text also starts
            // selection.
            messageBody.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!adapter.isSelectionMode()) {
                        message.setDecrypted(true);
                        adapter.setSelectionMode(true);
                        vibrator.vibrate(55);
                        messageListener.onSelectionModeStarted();
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap flips the message's decrypted flag, which serves
                    // here as its selected state. The row is then animated and the new state is
                    // reported with the row's position. Outside selection mode, taps do nothing.
                    if (adapter.isSelectionMode()) {
                        message.setDecrypted(!message.isDecrypted());
                        animateSelection(message, itemView, true);
                        messageListener.onSelectionChanged(position, message.isDecrypted());
                    }
                }
            });

            messageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter.isSelectionMode()) {
                        message.setDecrypted(!message.isDecrypted());
                        animateSelection(message, itemView, true);
                        messageListener.onSelectionChanged(position, message.isDecrypted());
                    }
                }
            });
        } else {
            // When the holder was built in selection mode, every tap on the row or body reports
            // the message to onMessageClicked with the value 2.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageListener.onMessageClicked(position, message, 2);
                }
            });

            messageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageListener.onMessageClicked(position, message, 2);
                }
            });

        }

        // Enlarge messages that consist of only a few emojis
        String displayedText = Jsoup.parse(messageBody.getText().toString()).wholeText();
        if (EmojiUtils.containsEmoji(displayedText)) {
            // Enlarges only when the message has fewer than 5 emojis, its trimmed length is under
            // 6, and the text left after removing emojis fails the isNotBlank check. Example: one emoji
            // gives 85sp, two give 42.5sp.
            if (EmojiUtils.countEmojis(displayedText) < 5 && !StringUtils.isNotBlank(StringUtils.deleteWhitespace(EmojiUtils.removeEmojis(displayedText).trim())) && displayedText.trim().length() < 6) {
                float textSizeFloat = 85f / EmojiUtils.countEmojis(displayedText);
                messageBody.setTextSize(textSizeFloat);
            } else {
                // Any other message, including one mixing emoji with words, uses the normal 18sp
                // size. Setting it on every bind resets a recycled row that an earlier message had
                // enlarged.
                messageBody.setTextSize(18f);
            }
        } else {
            messageBody.setTextSize(18f);
        }

        // color comes from the caller and tints both the sender name and whichever encryption icon
        // bind chose above.
        senderNameView.setTextColor(color);
        encryptionStatusIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Runs last so the row's opacity matches its selected state after all views are set.
        // Outside selection mode, this restores recycled rows to full alpha.
        animateSelection(message, itemView, adapter.isSelectionMode());
    }

    /**
     * Indexes above 0 are shifted down by one before the lookup. Index 0 (Sunday) reads entry 6.
     */
    public String getWeekdayName(int index) {
        // For DAY_OF_WEEK minus one, Monday (1) reads entry 0 and Saturday (6) reads entry 5, so
        // the array is read as seven entries starting with Monday.
        String[] stringArray = context.getResources().getStringArray(R.array.weekdays);
        return stringArray[(index > 0) ? index - 1 : 6];
    }

    /**
     * The span library creates each table span through newInstance, so every table gets its own
     * span that opens its own HTML.
     */
    class TableLinkSpan extends ClickableTableSpan {

        @Override
        public ClickableTableSpan newInstance() {
            return new TableLinkSpan();
        }

        @Override
        public void onClick(View widget) {
            // The table HTML, plus the last bound sender name when one is set, are passed as
            // extras to TableViewer. The viewer is started from the holder's context.
            Intent intent = new Intent(context, TableViewer.class);
            intent.putExtra("table", getTableHtml());
            if (lastSenderName != null) intent.putExtra("name", lastSenderName);
            context.startActivity(intent);
        }
    }
}
