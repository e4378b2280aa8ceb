/*
 * Binds one chat message to a RecyclerView row. bind() runs each time a row is shown: it applies
 * the stored color, decrypts an embedded encrypted payload, swaps smiley images for emoji
 * characters, and fills an attachment list from stored data or from links found in the HTML. It
 * then renders the body, date or time, and send status, and wires clicks for either selection mode
 * or plain message clicks. The message's decrypted flag doubles as its selection state.
 * updateSelectionAlpha fades unselected rows, and TableLinkSpan and the attachment listener start
 * other activities through the shared context.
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
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import app.chat.ColorUtils;
import app.chat.EmojiUtils;
import app.chat.ResponseParser;
import app.chat.ThemeUtils;
import app.crypto.DecryptResult;
import app.crypto.EncryptedMessage;
import app.crypto.KeyManager;
import app.model2.FileInfo;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.GuardianDetails;
import app.model2.TeacherRecipient;
import app.sync.DateUtils2;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.others.TableViewer;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every field is set in the constructor, and bind() only reads or replaces them. subject and
 * attachmentAdapter change on each bind, so a recycled holder always reflects the last message
 * bound to it.
 */
public class MessageViewHolder2 extends RecyclerView.ViewHolder {
    private final AccountRepository preferences;
    private final KeyManager encryptionHelper;
    private final RecyclerView attachmentsView;
    private final ImageView encryptionIcon;
    private final Drawable defaultEncryptionIcon;
    private final Context context;
    private final FragmentManager fragmentManager;
    private final View messageBoxRoot;
    private final WilmaClient2 apiClient;
    private final Vibrator vibrator;
    private final HtmlTextView messageBody;
    private final TextView timeView;
    private final TextView statusView;
    private final MessageActions actions;
    private final boolean selectable;
    private Intent intent = new Intent();
    /**
     * Holds the sender of the last bound message. TableLinkSpan reads it when a table link is
     * clicked.
     */
    private String subject;
    /**
     * A new adapter is built on every bind, so attachment rows from a previously bound message are
     * not carried over.
     */
    private AttachmentAdapter attachmentAdapter;
    private static final String TAG = "x0";
    private static final Pattern URL_PATTERN = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
            + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
            + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Looks up the row's child views once. It keeps the encryption icon's starting drawable so
     * that bind can restore it before deciding on a new icon, because a recycled row may still
     * show the previous message's icon.
     */
    public MessageViewHolder2(View itemView, WilmaClient2 apiClient, AccountRepository accountRepository, Context context, KeyManager encryptionHelper, MessageActions messageActions, FragmentManager fragmentManager, boolean selectable, Vibrator vibrator) {
        super(itemView);
        this.messageBody = itemView.findViewById(R.id.shortMessageBody);
        this.timeView = itemView.findViewById(R.id.text_message_time2);
        this.statusView = itemView.findViewById(R.id.text_send_status);
        this.context = context;
        this.encryptionHelper = encryptionHelper;
        this.encryptionIcon = itemView.findViewById(R.id.encryptionStatus);
        this.defaultEncryptionIcon = encryptionIcon.getDrawable();
        this.actions = messageActions;
        this.attachmentsView = itemView.findViewById(R.id.attachmentsView);
        this.messageBoxRoot = itemView.findViewById(R.id.messageboxRoot);
        this.selectable = selectable;
        this.fragmentManager = fragmentManager;
        this.apiClient = apiClient;
        this.preferences = accountRepository;
        this.vibrator = vibrator;
    }

    /**
     * Compiles the regex and turns every match in the TextView into a link. The transform filter
     * ignores the matched text and always returns newUrl. The scheme and match filter are null, so
     * the link target is exactly newUrl.
     */
    public static void addLinks(TextView textView, String regex, String newUrl) {
        Pattern pattern = Pattern.compile(regex);
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String s) {
                return newUrl;
            }
        };
        Linkify.addLinks(textView, pattern, null, null, transformFilter);
    }

    /**
     * Uses weighted RGB brightness to pick black or white text. Pure red (255,0,0) gives
     * 255*299/1000 = 76.2, which is below 120, so it gets white. Yellow (255,255,0) gives
     * (76245+149685)/1000 = 225.9, so it gets black.
     */
    private int contrastTextColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        double brightness = (red * 299 + green * 587 + blue * 114) / 1000.0;

        return (brightness >= 120) ? Color.BLACK : Color.WHITE;
    }

    // return true to consume event, false to allow normal routing
    private static boolean handleLinkClick(View view, String spannedText, String href) {
        // Always returns false, so every link click takes the view's normal routing.
        return false;
    }

    /**
     * Outside selection mode, any faded row is brought back to full opacity with an 80 ms fade-in.
     * In selection mode, the decrypted flag marks the row as selected: selected rows are restored,
     * and unselected rows at full opacity fade to 0.2. A row that is already at the target alpha
     * is left alone, so repeated binds do not restart the animation.
     */
    private void updateSelectionAlpha(Message2 message, View target, boolean selectionMode) {
        if (!selectionMode) {
            if (target.getAlpha() != 1f) {
                AlphaAnimation anim = new AlphaAnimation(0.2f, 1f);
                anim.setDuration(80);
                target.setAlpha(1f);
                target.startAnimation(anim);
            }
            return;
        }

        if (message.isDecrypted()) {
            if (target.getAlpha() != 1f) {
                AlphaAnimation anim = new AlphaAnimation(0.2f, 1f);
                anim.setDuration(80);
                target.setAlpha(1f);
                target.startAnimation(anim);
            }
        } else {
            // Only a row that is fully opaque is faded. That keeps a row that has already faded
            // from running the animation again on every rebind.
            if (target.getAlpha() == 1) {
                target.setVisibility(View.VISIBLE);
                target.animate()
                        .alpha(0.2f)
                        .setDuration(80)
                        .setListener(null);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. A filename such as
     * "../x" therefore lands outside the base and gives false. Appending the separator keeps a
     * sibling such as "/Download2/x" from matching the base "/Download". The base itself, or any
     * IOException, also gives false.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String stripExtension(String str) {
        // Strips everything from the first '.' onwards
        if (str != null && str.length() > 0) {
            // Repeatedly cuts at the last dot until none is left. For example, "wink_smile.tar.gz"
            // becomes "wink_smile.tar" and then "wink_smile". Null or empty input is returned
            // unchanged.
            while (str.contains(".")) {
                str = str.substring(0, str.lastIndexOf('.'));
            }

        }
        return str;
    }

    /**
     * Renders a message into this row and may modify it: decrypted content, emoji replacements,
     * removed attachment links and the collected attachment list are all written back to the
     * message. On a decryption error it stops early. In that case it installs only the retry click
     * handlers and skips the body, time, status and selection setup.
     */
    void bind(final Message2 message, int position, final int textColor, final MessageAdapter adapter) {
        String messageBodyText = Jsoup.parse(message.getOriginalContent()).text();
        // Only the sender is stored here. TableLinkSpan sends it as the "name" extra.
        this.subject = message.getSender();
        try {
            // Checks that the stored value at index 14 parses as a color. If parsing throws, the
            // value is cleared so the parseColor calls below never see an invalid string.
            Color.parseColor(preferences.getCurrentUserValue(14));
        } catch (Exception ex) {
            preferences.setKeyValueByIndex(14, "");
        }

        String currentSchoolColor = preferences.getCurrentUserValue(14);
        if (currentSchoolColor != null && !currentSchoolColor.isEmpty()) {
            // SRC_IN replaces the bubble background's color with the stored color. Body and link
            // colors are then derived from it so they stay readable against it.
            messageBoxRoot.getBackground().setColorFilter(Color.parseColor(currentSchoolColor), PorterDuff.Mode.SRC_IN);
            messageBody.setTextColor(contrastTextColor(Color.parseColor(currentSchoolColor)));
            messageBody.setLinkTextColor(ColorUtils.ContrastColors.getReadableTextColor(Color.parseColor(currentSchoolColor)));
        } else if (ThemeUtils.isDarkMode(context)) {
            messageBody.setLinkTextColor(ColorUtils.ContrastColors.getReadableTextColor(ColorUtils.resolveAttrColor(context, R.attr.colorPrimary)));
        }
        // The hidden text carries the encrypted payload as JSON when the message is encrypted.
        // Only then is it parsed into an EncryptedMessage below.
        String htmlContent = ResponseParser.getHiddenText(message);
        new StringBuilder().append("Message is valid encrypted: ").append(ResponseParser.isEncryptedResponse(messageBodyText));
        new StringBuilder().append("Parsed hidden content: ").append(htmlContent);
        // Resets the icon first, because the holder is recycled and the branches below only set an
        // icon for encrypted messages.
        encryptionIcon.setImageDrawable(defaultEncryptionIcon);
        boolean decryptError = false;
        if (ResponseParser.isEncryptedResponse(htmlContent)) {
            if (encryptionHelper != null) {
                EncryptedMessage content = new Gson().fromJson(htmlContent, EncryptedMessage.class);
                // If the method, message or recipient keys are missing, nothing is changed and
                // decryptError stays false. The message is then rendered from its existing
                // content.
                if (content.getEncryptMethod() != null && content.getMessage() != null && content.getRecipientKeys() != null) {
                    content.getMessage();
                    encryptionIcon.setImageResource(R.drawable.ic_enhanced_encryption_black_24dp);
                    // Only the "WPlusRSA" method is decrypted. Any other method shows a warning
                    // icon and an unknown-type text in place of the body.
                    if (!content.getEncryptMethod().equals("WPlusRSA")) {
                        decryptError = true;
                        encryptionIcon.setImageResource(R.drawable.ic_wilma_warning);
                        messageBody.setText(context.getString(R.string.wpluscrypt_unknown_type));
                    } else {
                        // On success the plaintext is written to the message with setHtml and a
                        // decrypted icon is shown. On failure the result's error text replaces the
                        // body.
                        DecryptResult result = encryptionHelper.decrypt(context, content);
                        if (result.isSuccess()) {
                            encryptionIcon.setImageResource(R.drawable.ic_decrypted);
                            message.setHtml(result.getContent());
                        } else {
                            decryptError = true;
                            encryptionIcon.setImageResource(R.drawable.ic_error);
                            messageBody.setText(result.getError());
                        }
                    }
                }
            } else {
                // An encrypted message with no KeyManager cannot be read at all, so it is treated
                // as a decryption error with its own message.
                decryptError = true;
                encryptionIcon.setImageResource(R.drawable.ic_wilma_warning);
                messageBody.setText(context.getString(R.string.wpluscrypt_encryptionhelper_stopped));
            }
        }
        new StringBuilder().append("DECRYPTERROR: ").append(decryptError);

        // The document is parsed once here. The smiley and attachment passes iterate this snapshot
        // but edit the message's HTML string. The paragraph URL scan further down also reads this
        // snapshot, not the edited HTML.
        Document doc = Jsoup.parse((message.getContentHtml()));

        // Replace Wilma smiley images with emoji
        for (Element element : doc.body().getElementsByTag("img")) {
            if (element.attributes().hasKey("src")){
                String src = element.attributes().get("src");
                if (src.contains("smiley/images/")) {
                    // Keeps the part after the smiley path and drops extensions. For example,
                    // ".../smiley/images/wink_smile.gif" becomes "wink_smile". Names not listed in
                    // the switch leave the image in place.
                    String var = src.split("smiley/images/")[1];
                    var = stripExtension(var);
                    switch(var){
                        case "regular_smile":
                            // String replace edits only places where the stored HTML contains
                            // exactly jsoup's serialized form of the element. Each case swaps that
                            // text for a fixed emoji character.
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE42"));
                            break;
                        case "shades_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83E\uDD13"));
                            break;
                        case "sad_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\u2639\uFE0F"));
                            break;
                        case "omg_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE2F"));
                            break;
                        case "silly":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE43"));
                            break;
                        case "teeth_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE01"));
                            break;
                        case "embarrassed_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE1F"));
                            break;
                        case "tongue_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE1B"));
                            break;
                        case "broken_heart":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDC94"));
                            break;
                        case "wink_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE09"));
                            break;
                        case "pinch":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE16"));
                            break;
                        case "lightbulb":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDCA1"));
                            break;
                        case "heart":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\u2764\uFE0F"));
                            break;
                        case "angel_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE07"));
                            break;
                        case "unsure":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE33"));
                            break;
                        case "thumbs_up":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDC4D"));
                            break;
                        case "thumbs_down":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDC4E"));
                            break;
                        case "angry_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE20"));
                            break;
                        case "devil_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE08"));
                            break;
                        case "envelope":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\u2709\uFE0F"));
                            break;
                        case "sleeping":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE34"));
                            break;
                        case "dizzy":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE35"));
                            break;
                        case "cry_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE2D"));
                            break;
                        case "kiss":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE18"));
                            break;
                        case "whatchutalkingabout_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE10"));
                            break;
                        case "cheerful":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE03"));
                            break;
                        case "wassat":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83E\uDD28"));
                            break;
                        case "alien":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDC7D"));
                            break;
                        case "confused_smile":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE15"));
                            break;
                        case "sick":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83E\uDD27"));
                            break;
                        case "ninja":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE0E"));
                            break;
                        case "whistling":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83C\uDFB6"));
                            break;
                        case "w00t":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE2E"));
                            break;
                        case "ermm":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE12"));
                            break;
                        case "blink":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83E\uDD74"));
                            break;
                        case "sideways":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE06"));
                            break;
                        case "getlost":
                            message.setContentHtml(message.getContentHtml().replace(element.toString(), "\uD83D\uDE41"));
                            break;
                        default:
                            break;
                    }
                }

            }
        }

        // Starts empty for every bind. It is filled later, either by the asynchronous attachment
        // callbacks or from the message's stored attachments, and each change is followed by an
        // adapter notify call.
        List<FileInfo> attachments = new ArrayList<>();
        attachmentAdapter = new AttachmentAdapter(context, attachments, new AttachmentAdapter.AttachmentListener() {
            @Override
            public void onAttachmentDownload(int pos, FileInfo file, String mime) {

                // Images are opened only from the app's private attachment folder, under a name
                // built from the file id. If that file is absent, nothing happens.
                if (file.getMimetype() != null && file.getMimetype().contains("image")) {
                    File cacheDir = context.getFilesDir();
                    File attachmentsDir = new File(cacheDir, AttachmentViewHolder.attachmentDirName);
                    File path = new File(attachmentsDir, "alrara-attachment-" + file.getFileId() + AttachmentViewHolder.fileExtension);
                    if (path.exists()) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".attachmentprovider", path);
                        } else {
                            uri = Uri.fromFile(path);
                        }

                        // The query runs on an intent that has only its action set. Every package
                        // it returns gets read and write grants on the URI before the chooser
                        // opens.
                        List<ResolveInfo> resInfoList = context.getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "image/*");
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.attachment_img_app_select)));

                    }
                } else {

                    // Other files are expected in the public Downloads folder under their own
                    // filename. The containment check returns early when the filename would
                    // resolve outside that folder.
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    File path = new File(downloadsDir + "/" + file.getFilename());

                    if (!isInsideDirectory(downloadsDir, path)) {
                        return;
                    }

                    // An existing file is opened. A missing file goes to
                    // actions.onAttachmentClicked instead.
                    if (path.exists()) {
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            uri = FileProvider.getUriForFile(context, context.getApplicationContext()
                                    .getPackageName() + ".attachmentprovider", path);

                        } else {
                            uri = Uri.fromFile(path);
                        }

                        Intent intent;
                        // APK file
                        if (mime.contains(AttachmentAdapter.apkMimeType)) {

                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            intent.setData(uri);

                        } else {

                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, mime);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.attachment_app_select)));
                        new StringBuilder().append("File MIME: ").append(mime);

                    } else {
                        actions.onAttachmentClicked(file, pos);
                    }
                }

            }

            @Override
            public void onAttachmentView(int pos, FileInfo file) {
                // Viewing an attachment is always delegated to the owner, with the same callback
                // used for missing downloads.
                actions.onAttachmentClicked(file, pos);
            }
        }, true);

        attachmentsView.setLayoutManager(new LinearLayoutManager(context));
        attachmentsView.setAdapter(attachmentAdapter);

        // With no stored attachments, anchor links whose href contains the attachment marker are
        // treated as attachments. The first pass counts them. The second pass requests each one by
        // its "id" query parameter and removes the link's HTML from the body.
        if (message.getAttachments().isEmpty()) {
            Elements links = doc.body().getElementsByTag("a");
            final AttachmentAdapter boundAdapter = attachmentAdapter;
            int attachmentLinkCount = 0;
            for (Element link : links) {
                if (link.attributes().hasKey("href") && link.attributes().get("href").contains("https://attachments.example/attachment/?id")) {
                    attachmentLinkCount++;
                }
            }
            // Copied to a final local so the anonymous callbacks can compare the collected count
            // against it.
            final int expectedAttachments = attachmentLinkCount;

            for (Element element : links){
                if (element.attributes().hasKey("href") && element.attributes().get("href").contains("https://attachments.example/attachment/?id")){
                    new StringBuilder().append("Href found: ").append(element.attributes().get("href"));
                    Uri uri = Uri.parse(element.attributes().get("href"));
                    apiClient.loadAttachment(new WilmaClient2.DataListener() {
                        @Override
                        public void onMessagesLoaded(List<Message3> messages, String cause, int requestId) {

                        }

                        @Override
                        public void onMessageSent(String status, Message3 sentMessage, int statusCode, int requestId) {

                        }

                        @Override
                        public void onMessageContentLoaded(String event, Message3 message, int statusCode, int requestId) {

                        }

                        @Override
                        public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestId) {

                        }

                        @Override
                        public void onGuardianDetailsLoaded(GuardianDetails details, int requestId) {

                        }

                        @Override
                        public void onFilesLoaded(List<FileInfo> files, int requestId) {

                        }

                        @Override
                        public void onMessageLoaded(Message3 message, int requestId) {

                        }

                        @Override
                        public void onError(HashMap<String, String> status, int requestId) {
                            // A failed load still adds a row, so the count can reach the expected
                            // total. The row carries the id, a download URL built from the API
                            // base URL and the id, and the original href. It is marked "error"
                            // with the cause as its name, or gets the default attachment name when
                            // there is no cause.
                            if (status.containsKey("cause"))
                                attachments.add(new FileInfo(uri.getQueryParameter("id"), status.get("cause"),
                                        apiClient.getBaseUrl() + "/v3/attachments/download/?id=" + uri.getQueryParameter("id"), element.attributes().get("href")).setStatus("error"));
                            else {

                                attachments.add(new FileInfo(uri.getQueryParameter("id"), context.getString(R.string.wilma_attachment),
                                        apiClient.getBaseUrl() + "/v3/attachments/download/?id=" + uri.getQueryParameter("id"), element.attributes().get("href")));
                            }
                            // The new entry is the last one, so only that row is inserted.
                            boundAdapter.notifyItemInserted(boundAdapter.getItemCount() - 1);

                            // The collected list is stored on the message once its size equals the
                            // number of attachment links in the document.
                            if (attachments.size() - 1 == expectedAttachments - 1) {
                                message.setAttachments(attachments);
                            }
                        }

                        @Override
                        public void onFileLoaded(FileInfo attachment, int requestId) {
                            attachments.add(attachment);
                            boundAdapter.notifyItemInserted(boundAdapter.getItemCount() - 1);
                            // Uses the same rule as onError, so failures and successes count
                            // together. With two links, one error and one success, the list is
                            // stored on whichever callback arrives second.
                            if (attachments.size() - 1 == expectedAttachments - 1) {
                                message.setAttachments(attachments);
                            }
                        }

                        @Override
                        public void onMessageSent(int progress) {

                        }

                        @Override
                        public void onReplyLoaded(int totalMessages, int loadedMessages, Message3 message, Message2 message2) {

                        }

                        @Override
                        public void onMessageRestored(int messageId, boolean isReadNow) {

                        }

                        @Override
                        public void onMessageArchived(int requestId) {

                        }

                        @Override
                        public void onMessageUnarchived(int requestId) {

                        }

                        @Override
                        public void onMessagesMarkedRead(int requestId) {

                        }
                    }, Uri.parse(element.attributes().get("href")).getQueryParameter("id"));
                    // Removing the link from the stored HTML stops it from also showing as a plain
                    // link in the body, since the attachment now appears in the list.
                    message.setContentHtml(message.getContentHtml().replace(element.toString(), ""));
                }     }
        } else {
            // The stored list is reused, so no request is made and the body keeps whatever HTML it
            // already has.
            attachments.addAll(message.getAttachments());
            attachmentAdapter.notifyDataSetChanged();

        }
        message.getContentHtml().trim();

        // A retry click sets the encrypt result to -2 and runs bind again, which repeats the whole
        // decryption attempt. Returning here leaves the error text in the body and skips all
        // further setup.
        if (decryptError) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    message.setEncryptResult(-2);
                    bind(message, position, textColor, adapter);
                }
            });
            messageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    message.setEncryptResult(-2);
                    bind(message, position, textColor, adapter);
                }
            });
            return;
        }

        messageBody.setOnClickATagListener(((widget, spannedText, href) -> handleLinkClick(widget, spannedText, href))); // default false
        // Tables in the body are drawn as a link with the "open table" text. A click opens
        // TableViewer through TableLinkSpan.
        messageBody.setClickableTableSpan(new TableLinkSpan());
        DrawTableLinkSpan drawTableLinkSpan = new DrawTableLinkSpan();
        drawTableLinkSpan.setTableLinkText(context.getString(R.string.open_table));
        messageBody.setDrawTableLinkSpan(drawTableLinkSpan);
        try {
            // If the HTML view cannot render the content, it falls back to HtmlCompat's compact
            // mode, which shows formatted text without this view's table handling.
            messageBody.setHtml(message.getContentHtml());
        } catch (Exception e) {
            e.printStackTrace();
            messageBody.setText(HtmlCompat.fromHtml(message.getContentHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        // Scans paragraphs of the document parsed before the smiley pass. Group 1's start drops
        // the non-word character the pattern may match in front of the link. The URL is quoted
        // so it matches literally in the link regex.
        Elements results = doc.getElementsByTag("p"); // Gets all paragraphs
        for (Element element : results) {
            Matcher matcher = URL_PATTERN.matcher(element.text());
            while (matcher.find()) {
                // The pattern may consume a non-word character before the link. For text such as
                // "x:www…", the ':' is matched too, and group 1 starts at the 'w'.
                int matchStart = matcher.start(1);
                int matchEnd = matcher.end();
                String url = element.text().substring(matchStart, matchEnd);
                // process the link
                String regex = Pattern.quote(url);
                // Add custom hyperlink
                addLinks(messageBody, regex, url);
            }
        }
        // sdf_time formats the date and sdf formats the clock time.
        final SimpleDateFormat sdf_time = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Calendar currentTime = Calendar.getInstance();

        Calendar receivedTime = Calendar.getInstance();
        receivedTime.setTime(message.getTimeStamp());
        // The row counts as today only when both day of year and year match. The same day of year
        // in another year therefore falls through to the next checks.
        boolean isToday = (currentTime.get(Calendar.DAY_OF_YEAR) == receivedTime.get(Calendar.DAY_OF_YEAR)
                && currentTime.get(Calendar.YEAR) == receivedTime.get(Calendar.YEAR));
        if (isToday) {
            timeView.setText(sdf.format(message.getTimeStamp()));
        } else if (DateUtils2.isSameWeek(currentTime.getTime(), receivedTime.getTime())) {
            // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the index passed is 0
            // to 6. Wednesday gives 3 and reads weekdays[2]. Sunday gives 0 and reads the last
            // entry.
            timeView.setText(weekdayName(receivedTime.get(Calendar.DAY_OF_WEEK) - 1));
        } else {
            timeView.setText(sdf_time.format(message.getTimeStamp()));
        }

        // Each status is checked separately. If none match, the status view keeps whatever text it
        // had from the previous bind of this holder.
        if (message.getSendStatus().equals(Message2.sendingStatus)) {
            statusView.setText(R.string.wilma_message_sending);
            statusView.setTextColor(Color.parseColor("#5f6368"));
        }
        if (message.getSendStatus().equals(Message2.failedStatus)) {
            statusView.setText(R.string.wilma_message_failed);
            statusView.setTextColor(Color.parseColor("#C6070D"));
        }
        if (message.getSendStatus().equals(Message2.pendingStatus)) {
            statusView.setText(R.string.wilma_message_pending);
            statusView.setTextColor(Color.parseColor("#5f6368"));
        }
        if (message.getSendStatus().equals(Message2.sentStatus)) {
            statusView.setText(R.string.wilma_message_sent);
            statusView.setTextColor(Color.parseColor("#5f6368"));
        }

        // Rows that are not selectable get long-press and click handlers for multi-select.
        // Selectable rows instead report every click through onMessageClicked with flags 1.
        if (!this.selectable) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!adapter.isSelectionMode()) {
                        // The first long press marks this message selected, enters selection mode,
                        // vibrates for 55 ms and rebinds all rows, so each row reapplies its fade.
                        // Later long presses in selection mode only consume the event.
                        message.setDecrypted(true);
                        adapter.setSelectionMode(true);
                        vibrator.vibrate(55);
                        actions.onSelectionModeStarted();
                        adapter.notifyDataSetChanged();
                    }
                    // Returning true consumes the long press.
                    return true;
                }
            });
            messageBody.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!adapter.isSelectionMode()) {
                        message.setDecrypted(true);
                        adapter.setSelectionMode(true);
                        vibrator.vibrate(55);
                        actions.onSelectionModeStarted();
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter.isSelectionMode()) {
                        // In selection mode a click flips the selected flag, refreshes this row's
                        // fade and reports the new state. Outside selection mode the click does
                        // nothing.
                        message.setDecrypted(!message.isDecrypted());
                        updateSelectionAlpha(message, itemView, true);
                        actions.onSelectionChanged(position, message.isDecrypted());
                    }
                }
            });

            messageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter.isSelectionMode()) {
                        message.setDecrypted(!message.isDecrypted());
                        updateSelectionAlpha(message, itemView, true);
                        actions.onSelectionChanged(position, message.isDecrypted());
                    }
                }
            });

        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actions.onMessageClicked(position, message, 1);
                }
            });

            messageBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actions.onMessageClicked(position, message, 1);
                }
            });
        }

        new StringBuilder().append("MSGContent: ").append(Jsoup.parse((messageBody.getText().toString())).wholeText());
        new StringBuilder().append("Text: ").append(StringUtils.isNotBlank(StringUtils.deleteWhitespace(EmojiUtils.removeEmojis(Jsoup.parse((messageBody.getText().toString())).wholeText()).trim())));
        // Emoji-only short text is shown large. It needs at least one emoji, fewer than five,
        // nothing but whitespace once emojis are removed, and under six characters after trimming.
        // Every check runs on the rendered text, not the HTML.
        if (EmojiUtils.containsEmoji(Jsoup.parse((messageBody.getText().toString())).wholeText())

                && EmojiUtils.countEmojis(Jsoup.parse((messageBody.getText().toString())).wholeText()) < 5

                && !StringUtils.isNotBlank(StringUtils.deleteWhitespace(EmojiUtils.removeEmojis(Jsoup.parse((messageBody.getText().toString())).wholeText()).trim())) && Jsoup.parse((messageBody.getText().toString())).wholeText().trim().length() < 6) {
            // The size shrinks with the emoji count: one emoji gives 85, two give 42.5, and four
            // give 21.25 sp.
            float fontSize = 85f / EmojiUtils.countEmojis(Jsoup.parse((messageBody.getText().toString())).wholeText());
            messageBody.setTextSize(fontSize);
            new StringBuilder().append("Fontsize: ").append(fontSize);
            new StringBuilder().append("Emojis total: ").append(EmojiUtils.countEmojis(Jsoup.parse((messageBody.getText().toString())).wholeText()));
        } else {
            // Any other text uses 18 sp. This also resets rows that an earlier bind enlarged.
            messageBody.setTextSize(18);
        }

        // This runs after the status checks, so both the status and the time end up in textColor.
        this.statusView.setTextColor(textColor);
        this.timeView.setTextColor(textColor);

        encryptionIcon.getDrawable().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        // Runs last, so the fade matches the current selection mode and this message's flag after
        // all handlers are installed.
        updateSelectionAlpha(message, itemView, adapter.isSelectionMode());

    }

    /**
     * Any index above 0 is shifted down by one before the array lookup. Index 0 reads the last
     * entry.
     */
    public String weekdayName(int index) {
        // The array is read from resources on every call. The lookup expects index 0 to 7: index 0
        // reads the last entry, and index n above 0 reads entry n - 1.
        String[] weekdays_names = context.getResources().getStringArray(R.array.weekdays);
        if (index > 0) {
            return weekdays_names[index - 1];
        }
        return weekdays_names[weekdays_names.length - 1];
    }

    /**
     * A click opens TableViewer with getTableHtml() passed as "table". The sender is added as "name" when it
     * is set.
     */
    class TableLinkSpan extends ClickableTableSpan {
        @Override
        public ClickableTableSpan newInstance() {
            return new TableLinkSpan();
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(context, TableViewer.class);
            intent.putExtra("table", getTableHtml());
            if (subject != null) {
                intent.putExtra("name", subject);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Callbacks for the screen that owns the list. onMessageClicked comes from selectable rows,
     * onAttachmentClicked from attachment views and missing downloads, onSelectionModeStarted from
     * the first long press, and onSelectionChanged from each toggle, carrying the flag's new
     * value.
     */
    public interface MessageActions {
        void onMessageClicked(int position, Message2 message, int flags);

        void onAttachmentClicked(FileInfo file, int position);

        void onSelectionModeStarted();

        void onSelectionChanged(int position, boolean selected);
    }
}
