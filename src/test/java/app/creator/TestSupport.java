package app.creator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests do as a user would: idle the main thread, answer dialogs, read toasts and the clipboard. */
final class TestSupport {
    private TestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The Documents folder the app keeps its folders in. */
    static File documents(String path) {
        return new File(app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), path);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, for work that a background thread hands back. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a ColorDialog's or PromptDialog's button: android.R.id.button1 positive, button2 negative. */
    static void press(int button) {
        dialog().findViewById(button).performClick();
        idle(0);
    }

    /** Types into the latest CommomDialog and submits it. */
    static void submit(String text) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dialog_content)).setText(text);
        dialog.findViewById(R.id.dialog_submit).performClick();
        idle(0);
    }

    /** Picks an item of the latest single-choice list. */
    static void choose(int index) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(index);
        idle(0);
    }

    static String[] items() {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(list).getItems();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) names[i] = items[i].toString();
        return names;
    }

    static String clip() {
        ClipData clip = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
    }

    static void setClip(String text) {
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("test", text));
    }

    /** Title (trimmed) and text of the latest notification, once the upload's answer arrived. */
    static String[] notification() throws InterruptedException {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        return new String[]{String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).trim(),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))};
    }

    /**
     * Answers as a WebDAV server whose only collection is /dav/: PROPFIND finds a made collection (else 404),
     * MKCOL and PUT need their parent collection (else 409 Conflict).
     */
    static Dispatcher webDav() {
        Set<String> collections = ConcurrentHashMap.newKeySet();
        collections.add("/dav/");
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String path = r.getPath(), parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
                if (r.getMethod().equals("PROPFIND")) {
                    return new MockResponse().setResponseCode(collections.contains(path) ? 207 : 404);
                }
                if (!collections.contains(parent)) {
                    return new MockResponse().setResponseCode(409);
                }
                if (r.getMethod().equals("MKCOL")) {
                    collections.add(path);
                }
                return new MockResponse().setResponseCode(201);
            }
        };
    }

    /** A first backup finds neither Creator/ nor Creator/CreatorStacks/ on the server and makes both, parent first. */
    static void assertFoldersMade(MockWebServer server) throws InterruptedException {
        for (String step : new String[]{"PROPFIND /dav/Creator/", "MKCOL /dav/Creator/", "PROPFIND /dav/Creator/CreatorStacks/",
                "MKCOL /dav/Creator/CreatorStacks/"}) {
            RecordedRequest r = server.takeRequest();
            Assert.assertEquals(step, r.getMethod() + " " + r.getPath());
        }
    }

    /**
     * Sends every connection through a local proxy that refuses it with 403, so a call to a fixed outside
     * address reaches no host and takes its failure path; the proxy records the CONNECT. The caller restores
     * the previous ProxySelector.
     */
    static MockWebServer refusingProxy() throws IOException {
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(403);
            }
        });
        proxy.start();
        Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHostName(), proxy.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(local);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return proxy;
    }
}
