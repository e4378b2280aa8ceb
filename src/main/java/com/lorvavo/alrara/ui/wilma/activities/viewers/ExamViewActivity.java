/*
 * Shows one exam, taken from the "exam" extra of the launching intent, in a collapsing-toolbar
 * screen whose colours come from a hash of the course id, or of the exam id when the exam has no
 * course. The toolbar menu offers three actions. Print renders a printable layout to a PDF in the
 * cache directory and then hands that file to the system print service. Calendar asks for calendar
 * permissions and then inserts an all-day event into a calendar the user picks. While the screen
 * is alive, a broadcast receiver turns new-message broadcasts into a snackbar that can open the
 * message viewer.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account.AccountRepository;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.base.SignInActivity2;

import app.chat.ThemeUtils;

import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;

import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.Exam;

import com.google.gson.Gson;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import com.hendrix.pdfmyxml.PdfDocument;

import prefs.PreferenceStore;

import com.hendrix.pdfmyxml.viewRenderer.AbstractViewRenderer;

import html.ContentDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

public class ExamViewActivity extends SignInActivity2 {
    /**
     * Profile of the signed-in account, read in onCreate; its name and image are printed in the
     * PDF footer.
     */
    private ChildProfile printerInfo;
    /**
     * Opaque colour derived from the exam in onCreate and used for the toolbar, status bar and,
     * through contrastColor, titles and menu icons; stays 0 if the intent carried no exam.
     */
    private int accentColor;
    /**
     * Exam deserialized from the launch intent; showExam, createPdf and addToCalendar all read
     * this field.
     */
    private Exam exam;
    private AccountRepository dataManager;
    /**
     * Preference wrapper holding the flags that decide whether the menu tour prompts appear.
     */
    private PreferenceStore preferences;
    /**
     * Receiver created in registerMessageReceiver and unregistered in onDestroy through
     * receiverRegistrar.
     */
    private BroadcastReceiver messageReceiver;
    private ReceiverRegistry receiverRegistrar;


    /**
     * Points a tap-target prompt at the first menu item's action view, unless the print-tour
     * preference flag is already true.
     */
    private void showPrintTour(Menu menu) {
        if (!preferences.getPreferences().getBoolean(PreferenceStore.PreferenceKeys.PRINT_TOUR_SEEN, false)) {
            // The cast is needed because the builder's setters are typed to return a more general
            // builder type than MaterialTapTargetPrompt.Builder.
            MaterialTapTargetPrompt.Builder tour = (MaterialTapTargetPrompt.Builder) new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(menu.getItem(0).getActionView())
                    .setPrimaryText(getString(R.string.print_exam_tour))
                    .setSecondaryText(getString(R.string.print_exam_tour_msg))
                    .setIcon(R.drawable.ic_print)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt guide, int step) {

                        }
                    });

            tour.show();
        }

    }

    /**
     * Runs the tour prompts that belong to this screen, which is currently only the print prompt.
     */
    private void showTour(Menu menu) {
        showPrintTour(menu);
    }

    /**
     * Builds a one-page PDF from R.layout.printable_exam filled with the current exam, writes it
     * to the cache directory under a random name, and starts printing when the file is complete.
     */
    private void createPdf() {
        PdfDocument pdfCreator = new PdfDocument(this);
        // initView runs on the renderer's freshly inflated layout, so every lookup here goes
        // through the passed view and not through the on-screen activity.
        AbstractViewRenderer pdfLayout = new AbstractViewRenderer(this, R.layout.printable_exam) {
            @Override
            protected void initView(View view) {
                TextView newsContent, newsName, courseText, teacherText, timestampText, examResultText, verbalExamResultText;
                newsName = view.findViewById(R.id.newsName);
                newsContent = view.findViewById(R.id.newsContent);
                courseText = view.findViewById(R.id.coursetext);
                teacherText = view.findViewById(R.id.teacherText);
                timestampText = view.findViewById(R.id.timestampText);
                examResultText = view.findViewById(R.id.examResultText);
                verbalExamResultText = view.findViewById(R.id.verbalExamResultText);

                TextView version = view.findViewById(R.id.version);
                TextView printer = view.findViewById(R.id.printer);
                ImageView printerIcon = view.findViewById(R.id.printerIcon);

                // Requires printerInfo to be non-null, so onCreate must have loaded the profile
                // before printing.
                printer.setText(printerInfo.getName());
                printerIcon.setImageBitmap(printerInfo.getImage());
                version.setText("1.0.9.463");

                // A null name hides the title row; otherwise the name is shown as is.
                newsName.setVisibility(exam.getName() != null ? View.VISIBLE : View.GONE);

                if (exam.getName() != null) {
                    newsName.setText(exam.getName());
                }
                if (exam.getInfo() != null) {
                    newsContent.setText(ContentDecoder.decode(exam.getInfo()).getText());
                } else {
                    newsContent.setVisibility(View.GONE);
                }
                if (exam.getCourse() != null) {

                    courseText.setText(exam.getCourse().getCourseName());
                } else {
                    ExamViewActivity.this.findViewById(R.id.course).setVisibility(View.GONE);
                }
                // Joins teacher names with ", " and puts no separator after the last one, e.g.
                // names A, B, C become "A, B, C"; an empty teacher list gives an empty string.
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < exam.getTeachers().size(); k++) {
                    sb.append(exam.getTeachers().get(k).getTeacherName());
                    if (k != (exam.getTeachers().size() - 1)) {
                        sb.append(", ");
                    }
                }
                teacherText.setText(sb);

                // A null numeric grade hides the whole row with id duration, which is the
                // container holding examResultText in this layout.
                if (exam.getGrade() != null) {
                    examResultText.setText(exam.getGrade());
                } else {
                    view.findViewById(R.id.duration).setVisibility(View.GONE);
                }

                if (exam.getVerbalGrade() != null) {
                    verbalExamResultText.setText(exam.getVerbalGrade());
                } else {
                    view.findViewById(R.id.verbal_grade).setVisibility(View.GONE);
                }


                // The date uses a day.month.year pattern, e.g. 5 March 2024 prints as 05.03.2024;
                // exam.getDate() must not be null.
                SimpleDateFormat sfd = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                String date = sfd.format(exam.getDate());
                timestampText.setText(date);
            }
        };
        // The page renderer is told to reuse its bitmap between renders.
        pdfLayout.setReuseBitmap(true);
        pdfCreator.addPage(pdfLayout);
        // One random UUID names the file; the same string is passed to printPdf so the print
        // adapter can reopen exactly this file.
        UUID uuid = UUID.randomUUID();
        final String uuidStr = uuid.toString();
        // Render size in pixels for the layout before it is placed on a portrait A4 page.
        pdfCreator.setRenderWidth(2115);
        pdfCreator.setRenderHeight(1500);
        pdfCreator.setOrientation(PdfDocument.A4_MODE.PORTRAIT);
        pdfCreator.setProgressTitle(R.string.wilma_creating_pdf);
        pdfCreator.setProgressMessage(R.string.wilma_please_wait);
        // The library adds the ".pdf" extension, giving cacheDir/alrara-exam-<uuid>.pdf, the path
        // printPdf rebuilds.
        pdfCreator.setFileName("alrara-exam-" + uuidStr);
        pdfCreator.setSaveDirectory(getCacheDir());
        // Inflation and rendering happen off the main thread while the progress dialog titled
        // above is shown.
        pdfCreator.setInflateOnMainThread(false);
        pdfCreator.setListener(new PdfDocument.Callback() {
            @Override
            public void onError(Exception e) {
                Log.i("EVACT", "Error");
            }

            @Override
            public void onComplete(File file) {
                Log.i("EVACT", "Complete");
                printPdf(uuidStr);
            }
        });
        pdfCreator.createPdf(this);

    }

    /**
     * Listens for the app's new-message broadcast and offers a shortcut to the message viewer for
     * as long as this screen is alive.
     */
    private void registerMessageReceiver() {
        receiverRegistrar = new ReceiverRegistry(this);
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Broadcasts without a "message" extra are ignored.
                if (intent.hasExtra("message")) {
                    // The snackbar stays visible for 5600 ms, and its action button opens the
                    // message.
                    AppUtils.showSnackbarWithAction(
                            findViewById(android.R.id.content),
                            getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    // Copies the five extras the viewer reads straight from the
                                    // broadcast intent, which the listener keeps a reference to.
                                    Intent viewer_message = new Intent(ExamViewActivity.this, MessageViewer.class);
                                    viewer_message.putExtra("message", (Serializable) intent.getSerializableExtra("message"));
                                    viewer_message.putExtra("position", intent.getStringExtra("position"));
                                    viewer_message.putExtra("wilmaCookies", intent.getStringExtra("wilmaCookies"));
                                    viewer_message.putExtra("wilmaServer", intent.getStringExtra("wilmaServer"));
                                    viewer_message.putExtra("me", (Serializable) intent.getSerializableExtra("me"));
                                    ExamViewActivity.this.startActivity(viewer_message);
                                }
                            },
                            5600
                    );
                }
            }
        };
        // Only broadcasts with exactly this action string reach the receiver.
        IntentFilter localIntentFilter = new IntentFilter(
                "com.example.alrara.wilma.NEW_MESSAGE");
        this.receiverRegistrar.register(this.messageReceiver, localIntentFilter);
    }

    /**
     * Picks black or white text for a background colour from its weighted luminance on a 0–255
     * scale.
     */
    private int contrastColor(int i) {
        int d;

        // Counting the perceptive luminance - human eye favors green color...
        double a = (299 * Color.red(i) + 587 * Color.green(i) + 114 * Color.blue(i)) / 1000;

        if (a >= 120)
            d = -16777216; // bright colors - black font
        else
            d = -1; // dark colors - white font

        return d;
    }

    /**
     * Keeps the calendar date of the given Date in the default time zone and overwrites its
     * minute, hour, second and millisecond fields; addToCalendar uses the result as both start and
     * end of the event.
     */
    private Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR, 23);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 59);
        return calendar.getTime();
    }

    /**
     * Turns a course id into a 32-character lowercase hex MD5 string of its decimal text; if the
     * digest cannot be created the exception is printed and null is returned.
     */
    private String hashCourse(Course lesson) {
        String md5 = null;
        String lessonToStr = String.valueOf(lesson.getId());
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.reset();

            digest.update(lessonToStr.getBytes());
            byte[] resByteArray = digest.digest();
            // Signum 1 makes the 16 digest bytes read as a non-negative number, so toString(16)
            // never yields a minus sign.
            BigInteger bigInt = new BigInteger(1, resByteArray);
            md5 = bigInt.toString(16);

            //Fill to 32 chars
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }


    /**
     * Same MD5 hex scheme as hashCourse, applied to the exam id; it is only used when the exam has
     * no course.
     */
    private String hashExam(Exam exam) {
        String md5 = null;
        String examToString = String.valueOf(exam.getId());
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.reset();

            digest.update(examToString.getBytes());
            byte[] resByteArray = digest.digest();
            BigInteger bigInt = new BigInteger(1, resByteArray);
            md5 = bigInt.toString(16);

            //Fill to 32 chars
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Polynomial string hash with multiplier 31, since (hash << 5) - hash equals hash * 31; int
     * overflow wraps silently, so the result can be negative.
     */
    private int hashString(String str) {
        int hash = 0;
        int ch;
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            // Example: "ab" gives 97, then 97*31 + 98 = 3105.
            hash = ((hash << 5) - hash) + ch;
        }
        return hash;
    }


    /**
     * Keeps only the low 24 bits as an RRGGBB string, so Color.parseColor yields a fully opaque
     * colour; 3105 becomes "#000C21" and a negative hash still maps into range.
     */
    private String toHexColor(int value) {
        return String.format("#%06X", (0xFFFFFF & value)).toUpperCase();
    }

    /**
     * The print action first builds the PDF; printing follows asynchronously from createPdf's
     * completion callback.
     */
    private void printExam() {
        createPdf();
    }

    /**
     * Opens the system print dialog for the PDF that createPdf wrote under the given UUID, using
     * an adapter that streams the file unchanged.
     */
    private void printPdf(String uuid) {
        PrintManager printManager = (PrintManager) getAppContext()
                .getSystemService(Context.PRINT_SERVICE);

        // The lowercased exam label string is used as the print job name and also as the document
        // name in onLayout.
        String jobName = getString(R.string.wilma_exam).toLowerCase();

        // A null PrintAttributes argument leaves the paper and other print options to the print
        // dialog's defaults.
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    new StringBuilder().append(ExamViewActivity.this.getCacheDir())
                            .append("/alrara-exam-")
                            .append(uuid)
                            .append(".pdf");
                    // This path must match the directory and "alrara-exam-" prefix that
                    // createPdf gives PdfCreator, plus a ".pdf" suffix. The uuid passed in is the
                    // only link between the two methods.
                    File file = new File(ExamViewActivity.this.getCacheDir() + "/alrara-exam-" + uuid + ".pdf");
                    input = new FileInputStream(file);
                    output = new FileOutputStream(destination.getFileDescriptor());
                    // Copies the file to the print service's descriptor in 1 KB chunks; read
                    // returns -1 at end of file, which ends the loop.
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }
                    // Reports all pages as written, since the ready-made PDF is passed through
                    // whole instead of selecting the requested ranges.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (FileNotFoundException ee) {
                    ee.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        input.close();
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata) {
                // A cancelled layout must be reported to the framework before returning.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                // The page count is not set, so the print framework works it out from the PDF it
                // receives.
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();

                // true marks the layout as changed, so the framework asks onWrite for content.
                callback.onLayoutFinished(info, true);
            }
        }, null);
    }

    /**
     * Fills the on-screen detail rows from the exam, hiding rows whose values are null, and
     * whitens texts and icons in dark mode.
     */
    @SuppressLint("SetTextI18n")
    public void showExam(Exam exam) {
        TextView newsContent, courseText, teacherText, timestampText, examResultText, verbalExamResultText;
        newsContent = findViewById(R.id.newsContent);
        courseText = findViewById(R.id.coursetext);
        teacherText = findViewById(R.id.teacherText);
        timestampText = findViewById(R.id.timestampText);
        examResultText = findViewById(R.id.examResultText);
        verbalExamResultText = findViewById(R.id.verbalExamResultText);

        // In dark mode all six texts and the five row icons are forced to white so they stay
        // readable on the dark background.
        if (ThemeUtils.isDarkMode(this)) {
            newsContent.setTextColor(Color.WHITE);
            courseText.setTextColor(Color.WHITE);
            teacherText.setTextColor(Color.WHITE);
            timestampText.setTextColor(Color.WHITE);
            examResultText.setTextColor(Color.WHITE);
            verbalExamResultText.setTextColor(Color.WHITE);
            ThemeUtils.tintImageWhite(findViewById(R.id.courseIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.teacherIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.timestampIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.examResultIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.verbalExamResultIcon));
        }
        if (exam.getInfo() != null) {
            newsContent.setText(ContentDecoder.decode(exam.getInfo()).getText());
        } else {
            newsContent.setVisibility(View.GONE);
        }
        // The prefix comes from the first non-null of caption, course name and short caption, and
        // the course name is always appended; caption "MA1" with name "Math" shows "MA1 Math".
        if (exam.getCourse() != null) {
            String courseName = "";
            if (exam.getCourse().getCaption() != null) {
                courseName += exam.getCourse().getCaption() + " ";
            } else if (exam.getCourse().getCourseName() != null) {
                courseName += exam.getCourse().getCourseName() + " ";
            } else if (exam.getCourse().getShortCaption() != null) {
                courseName += exam.getCourse().getShortCaption() + " ";
            }
            courseText.setText(courseName + exam.getCourse().getCourseName());
        } else {
            findViewById(R.id.course).setVisibility(View.GONE);
        }
        // Same ", "-joined teacher list as in the printable layout.
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < exam.getTeachers().size(); k++) {
            sb.append(exam.getTeachers().get(k).getTeacherName());
            if (k != (exam.getTeachers().size() - 1)) {
                sb.append(", ");
            }
        }
        teacherText.setText(sb);

        // Row ids match the printable layout, so a null grade hides the duration container here as
        // well.
        if (exam.getGrade() != null) {
            examResultText.setText(exam.getGrade());
        } else {
            findViewById(R.id.duration).setVisibility(View.GONE);
        }

        if (exam.getVerbalGrade() != null) {
            verbalExamResultText.setText(exam.getVerbalGrade());
        } else {
            findViewById(R.id.verbal_grade).setVisibility(View.GONE);
        }


        // Same dd.MM.yyyy format as the PDF so the screen and the printout show the same date; a
        // null date is not handled.
        SimpleDateFormat sfd = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String date = sfd.format(exam.getDate());
        timestampText.setText(date);
    }

    /**
     * Loads the exam from the intent, colours the screen from it and fills the rows; without an
     * "exam" extra the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window enter and exit transitions are set before the content view is created.
        setupTransitions();
        // The repository supplies the merged current profile used as printerInfo.
        dataManager = AccountRepository.getInstance(ExamViewActivity.this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_exam_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        printerInfo = dataManager.getMergedCurrentProfile();
        preferences = new PreferenceStore(this);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        Intent exam_view1 = getIntent();
        // Both checks are needed: hasExtra alone would not tell a missing bundle apart from a
        // missing key.
        if (exam_view1.getExtras() != null && exam_view1.hasExtra("exam")) {
            exam = (Exam) exam_view1.getSerializableExtra("exam");
            try {
                // Attaches the exam as JSON to crash reports; a failure to serialize is recorded
                // as a non-fatal exception and does not stop the screen.
                FirebaseCrashlytics.getInstance().setCustomKey("exam", new Gson().toJson(exam));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Stable accent color derived from the course id, or the exam id without a course
            accentColor = Color.parseColor(toHexColor(hashString(exam.getCourse() != null ? hashCourse(exam.getCourse()) : hashExam(exam))));
            // An exam without a name gets a placeholder title string instead of an empty toolbar.
            if (exam.getName() == null) {
                setTitle(R.string.wilma_no_name);
            } else {
                setTitle(exam.getName());
            }
            // The collapsing layout, the toolbar and the scrim share one colour so the bar looks
            // the same expanded and collapsed.
            collapsingToolbarLayout.setBackgroundColor(accentColor);
            toolbar.setBackgroundColor(accentColor);
            // Title colours use contrastColor so the text stays readable on any hashed background.
            toolbar.setTitleTextColor(contrastColor(accentColor));
            collapsingToolbarLayout.setCollapsedTitleTextColor(contrastColor(accentColor));
            collapsingToolbarLayout.setExpandedTitleColor(contrastColor(accentColor));
            collapsingToolbarLayout.setContentScrimColor(accentColor);

            Window window = getWindow();

            // This flag lets the window draw the status bar background, which setStatusBarColor
            // needs.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


            // finally change the color
            window.setStatusBarColor(accentColor);

            // Filling the rows needs the views from setContentView, which is why it comes last in
            // this branch.
            showExam(exam);
        } else {
            finish();
        }
        // The receiver is registered even when the activity is finishing; onDestroy removes it in
        // either case.
        registerMessageReceiver();
    }

    /**
     * Inflates the exam menu and tints the first three icons with the toolbar's contrast colour;
     * the menu must have print, calendar and close at indexes 0, 1 and 2.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exams, menu);
        Drawable printIcon = menu.getItem(0).getIcon();
        printIcon.setTint(contrastColor(accentColor));
        menu.getItem(0).setIcon(printIcon);

        Drawable calendarIcon = menu.getItem(1).getIcon();
        calendarIcon.setTint(contrastColor(accentColor));
        menu.getItem(1).setIcon(calendarIcon);

        Drawable closeIcon = menu.getItem(2).getIcon();
        closeIcon.setTint(contrastColor(accentColor));
        menu.getItem(2).setIcon(closeIcon);
        // The tour is started after tinting so that its target, item 0, is already in the menu.
        showTourIfNotSeen(menu);
        return true;
    }

    /**
     * The general tour flag gates the screen tours; showPrintTour then checks its own flag as a
     * second condition.
     */
    private void showTourIfNotSeen(Menu menu) {
        if (!preferences.getPreferences().getBoolean(PreferenceStore.PreferenceKeys.TOUR_SEEN, false)) {
            showTour(menu);
        }
    }

    /**
     * Unregisters the message receiver only if it exists and the registry still reports it
     * registered, so repeated or early destruction does not unregister twice.
     */
    @Override
    public void onDestroy() {
        if (messageReceiver != null) {
            if (receiverRegistrar != null && receiverRegistrar.isRegistered(messageReceiver)) {
                receiverRegistrar.unregister(messageReceiver);
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches the three menu actions by item id; every other id falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.print) {
            printExam();
        } else if (item.getItemId() == R.id.calendar) {
            checkCalendarPermission();
        } else if (item.getItemId() == R.id.close) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the user pick a device calendar and inserts the exam there as an all-day event,
     * confirming with a snackbar; this is only called once permissions were checked or granted.
     */
    @SuppressLint("MissingPermission")
    private void addToCalendar() {
        ContentResolver cr = getContentResolver();
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.ACCOUNT_NAME};

        // Projection order fixes the indexes read below: 0 is the id, 1 the display name, 2 the
        // owner account.
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Names and ids are kept in parallel arrays, so the index the dialog reports selects
            // the matching calendar id.
            String[] calendarNames = new String[cursor.getCount()];
            int[] calendarIds = new int[cursor.getCount()];
            for (int i = 0; i < calendarNames.length; i++) {
                calendarIds[i] = cursor.getInt(0);
                String ownerAcc = cursor.getString(2);
                calendarNames[i] = cursor.getString(1) + " - " + ownerAcc;
                cursor.moveToNext();
            }

            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
            dialogBuilder.setTitle(R.string.wilma_select_calendar);
            // -1 starts with nothing selected; tapping an entry inserts the event at once, with no
            // confirm button.
            dialogBuilder.setSingleChoiceItems(calendarNames, -1, new DialogInterface.OnClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Start and end are the same end-of-day instant; with ALL_DAY set the event
                    // takes up the exam's day.
                    long startTime1 = endOfDay(exam.getDate()).getTime();
                    ContentValues values = new ContentValues();

                    values.put(CalendarContract.Events.CALENDAR_ID, calendarIds[which]);
                    // The title is "<exam label>: <name> " followed by "<course name> (<caption>)"
                    // when there is a course; a missing name leaves only the label and the course
                    // part.
                    values.put(CalendarContract.Events.TITLE, ((exam.getName() != null) ? getString(R.string.wilma_exam) + ": " + exam.getName() + " " : getString(R.string.wilma_exam) + ": ") + (exam.getCourse() != null ? exam.getCourse().getCourseName() + " (" + exam.getCourse().getCaption() + ")" : ""));
                    values.put(CalendarContract.Events.DTSTART, startTime1);
                    values.put(CalendarContract.Events.DTEND, startTime1);
                    values.put(CalendarContract.Events.ALL_DAY, 1);
                    if (exam.getInfo() != null) {
                        // The stored info text goes into the description as it is, without the
                        // decoding used for display.
                        values.put(CalendarContract.Events.DESCRIPTION, exam.getInfo());
                    }
                    // The calendar provider requires a time zone for every event it inserts, so
                    // the device's default zone is given here.
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                    // The insert runs on the main thread and its result URI is not checked.
                    cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    dialog.cancel();
                    AppUtils.showSnackbar(findViewById(android.R.id.content), ExamViewActivity.this.getString(R.string.wilma_Exam_calendar), 1500);
                }
            });
            dialogBuilder.create().show();
        }
        // The cursor is closed here even when it had no rows, which also covers the case where no
        // dialog was shown.
        if (cursor != null) {
            cursor.close();
        }


    }


    /**
     * Requests both calendar permissions when neither has been granted; otherwise it goes straight
     * to addToCalendar.
     */
    private void checkCalendarPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Request code 534 ties this request to the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 534);
        } else {
            addToCalendar();
        }
    }

    /**
     * Handles the answer to the calendar permission request: success opens the calendar picker,
     * refusal shows an error snackbar for 2000 ms.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 534) {
            // Only the first result, WRITE_CALENDAR in the requested order, decides whether to
            // continue; an empty array counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addToCalendar();
            } else {
                AppUtils.showSnackbar(findViewById(android.R.id.content), ExamViewActivity.this.getString(R.string.wilma_calendar_permission_error), 2000);
            }
        }
    }

    /**
     * Slides the activity in and out from the right edge over 400 ms, easing in and out.
     */
    public void setupTransitions() {
        Slide slideTransition = new Slide();
        slideTransition.setSlideEdge(Gravity.RIGHT);
        slideTransition.setDuration(400);
        slideTransition.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(slideTransition);
        getWindow().setEnterTransition(slideTransition);
    }
}
