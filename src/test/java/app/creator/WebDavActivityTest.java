/*
 * Robolectric tests drive WebDavActivity through its three text fields and its save and upload
 * buttons, against a MockWebServer that stands in for the WebDAV host. Each test calls start,
 * fills the fields through save, then checks toasts, notifications, the JSON config file and the
 * requests the server recorded. start must come before field or save, since both read views of the
 * activity it sets. config only works after a save has written the file.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebDavActivityTest {
    /**
     * As a JUnit rule the server is started before each test and shut down after it, so every test
     * gets a fresh server and port.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    private WebDavActivity activity;

    private WebDavActivity start() {
        // Every call builds a new activity, and setup() runs it up to resumed; this is how a test
        // reopens the screen so it loads the saved config.
        activity = Robolectric.buildActivity(WebDavActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void save(String url, String user, String key) {
        ((EditText) activity.findViewById(R.id.web_backUrl)).setText(url);
        ((EditText) activity.findViewById(R.id.web_userName)).setText(user);
        ((EditText) activity.findViewById(R.id.web_userKey)).setText(key);
        // When a config already exists, this click opens a confirmation dialog instead of saving,
        // so such callers must then press a dialog button.
        activity.findViewById(R.id.web_saveFile).performClick();
        idle(0);
    }

    /** The saved config, kept in the app's private storage. */
    private static File file() {
        return new File(app().getFilesDir(), "SetUp/WebDAV.txt");
    }

    private static JSONObject config() throws Exception {
        String json = new String(Files.readAllBytes(file().toPath()), "UTF-8");
        // Only the first entry of the WebDAV array is read; it holds the ApiUrl, UserName and
        // UserKey keys.
        return new JSONObject(json).getJSONArray("WebDAV").getJSONObject(0);
    }

    // Save the config, reopen the screen (it loads it), and upload Stacks.zip with the loaded config.
    @Test
    public void saveLoadAndUpload() throws Exception {
        server.setDispatcher(webDav());
        // server.url gives an http address ending in a slash, so save accepts it unchanged and the
        // test can compare it exactly.
        String url = server.url("/dav/").toString();
        start();
        save(url, "ann", "k1");
        assertEquals("Success!", toast());
        assertEquals(url, config().getString("ApiUrl"));
        assertEquals("ann", config().getString("UserName"));
        assertEquals("k1", config().getString("UserKey"));
        // The config must live only under private storage, not in the shared documents folder.
        assertFalse(documents("SetUp/WebDAV.txt").exists());

        start();
        // A reopened screen shows status texts instead of the saved values, so the credentials are
        // checked later through the Authorization header of the upload.
        assertEquals("已配置接口地址", field(R.id.web_backUrl));
        assertEquals("成功获取用户名", field(R.id.web_userName));
        assertEquals("配置授权码完毕", field(R.id.web_userKey));
        byte[] zip = {'P', 'K', 3, 4, 42};
        Files.write(documents("Stacks.zip").toPath(), zip);
        activity.findViewById(R.id.web_uploadFile).performClick();
        assertArrayEquals(new String[]{"这位同学，WebDAV备份已完成", "Creator有你更精彩！"}, notification());

        // The folder requests arrive before the upload, so they are checked first and the next
        // recorded request is expected to be the PUT.
        assertFoldersMade(server);
        RecordedRequest put = server.takeRequest();
        // The file name carries a run of digits, as in Stacks-123.zip, so the path is matched by
        // pattern, and the actual path is given as the failure message.
        assertTrue(put.getPath(), put.getPath().matches("/dav/Creator/CreatorStacks/Stacks-\\d+\\.zip"));
        assertEquals(Credentials.basic("ann", "k1"), put.getHeader("Authorization"));
        assertArrayEquals(zip, put.getBody().readByteArray());
    }

    // An address not starting with http or an empty field is refused; 坚果云 saves its address.
    @Test
    public void settingsChecksAndShortcut() throws Exception {
        start();
        // The address must start with http, so the ftp one is refused, as is the empty user name
        // below; neither writes the file.
        save("ftp://dav.example/", "ann", "k1");
        assertEquals("请正确配置WebDAV", toast());
        save("https://dav.example/", "", "k1");
        assertEquals("请正确配置WebDAV", toast());
        assertFalse(file().exists());
        save("坚果云", "ann", "k1");
        assertEquals("Success!", toast());
        assertEquals("https://dav.jianguoyun.com/dav/", config().getString("ApiUrl"));
        assertEquals("已配置接口地址", field(R.id.web_backUrl));
        // Folder names are appended to the address, so a missing trailing slash is added.
        save("https://dav.example/dav", "ann", "k1");
        // A config exists since the shortcut save, so this save asks first and button1 confirms
        // it.
        press(android.R.id.button1);
        assertEquals("https://dav.example/dav/", config().getString("ApiUrl"));
        // An empty config file fails to parse instead of crashing the screen.
        Files.write(file().toPath(), new byte[0]);
        start();
        assertEquals("解析接口配置失败！", toast());
    }

    // An address that is no URL ends the upload with the failure notification.
    @Test
    public void malformedAddressFailsUpload() throws Exception {
        start();
        // This address starts with http and passes the save check, but it is no valid URL, so it
        // fails only when the upload runs.
        save("http//dav.example/", "ann", "k1");
        Files.write(documents("Stacks.zip").toPath(), new byte[]{'P', 'K'});
        activity.findViewById(R.id.web_uploadFile).performClick();
        assertEquals("这位同学，WebDAV连接失败！", notification()[0]);
    }

    // Saving over an existing config asks first; cancel keeps it, confirm replaces it.
    @Test
    public void overwriteAsksFirst() throws Exception {
        start();
        save("https://one.example/", "ann", "k1");
        save("https://two.example/", "bob", "k2");
        // button2 is the dialog's negative button, so the first config must stay.
        press(android.R.id.button2);
        assertEquals("Not Covered", toast());
        assertEquals("https://one.example/", config().getString("ApiUrl"));
        save("https://two.example/", "bob", "k2");
        press(android.R.id.button1);
        assertEquals("Covered!", toast());
        assertEquals("bob", config().getString("UserName"));
    }
}
