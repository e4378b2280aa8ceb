/*
 * Helpers for tests that talk to the school server as the signed-in user. online makes the device
 * look connected and points the backend addresses at the server. mailbox reads the message lists
 * over plain HTTP with the session cookie. sendCollatedReplyMessage posts a form as the user.
 * online must run before the app's first request.
 */
package testing;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** For the message job tests: the device is online, and what the stand-in's mailbox of the signed-in user holds. */
public final class MessagesOnServer {
    private MessagesOnServer() {}

    /**
     * The device has an internet connection (Robolectric's default network lacks the capability the app checks),
     * and the backend and push backend addresses of developer tools point at the stand-in.
     */
    public static void online(SignedIn s) {
        s.useBackend();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A fresh capabilities object gets INTERNET added and is attached to the active network,
        // replacing Robolectric's defaults.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Message id to "folder status subject" (status 1 = unread) in the user's mailbox on the stand-in, folder "trash" included. */
    public static Map<Integer, String> mailbox(SignedIn s) {
        Map<Integer, String> out = new LinkedHashMap<>();
        // The empty suffix lists the default folder and the second lists the trash. An id found in
        // both ends with the trash entry, still in its first place, because LinkedHashMap keeps
        // the insertion order on overwrite.
        for (String folder : new String[]{"", "?folder=trash"}) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(s.base + "/messages/list" + folder).openConnection();
                c.setRequestProperty("Cookie", s.session());
                try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("Messages")) {
                        JsonObject m = e.getAsJsonObject();
                        // A message with Folder F, Status 1 and Subject S maps to "F 1 S".
                        out.put(m.get("Id").getAsInt(), m.get("Folder").getAsString() + " " + m.get("Status").getAsInt() + " " + m.get("Subject").getAsString());
                    }
                }
            } catch (IOException e) {
                // getInputStream throws for error responses as well as failed connections, so any
                // refusal stops the test unchecked.
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    /** The user sends a student, through the stand-in, a message that takes replies in its thread; it gets the id 5000. */
    public static void sendCollatedReplyMessage(SignedIn s) throws IOException {
        HttpURLConnection send = (HttpURLConnection) new URL(s.base + "/messages/send").openConnection();
        send.setRequestProperty("Cookie", s.session());
        // Writing to the output stream turns the request into a POST, carrying the form-encoded
        // body below.
        send.setDoOutput(true);
        // The form is percent-encoded, and CollatedReplies=true asks for replies in the message's
        // thread.
        send.getOutputStream().write("Subject=Trip+forms&Body=%3Cp%3EReturn+the+forms.%3C%2Fp%3E&Recipients=r_student%3A201&CollatedReplies=true".getBytes());
        // getResponseCode sends the request, and any status other than 200 fails the send.
        if (send.getResponseCode() != 200) throw new IOException("send refused: " + send.getResponseCode());
    }
}
