/*
 * Robolectric tests of the API backup screen. save() fills ApiSetActivity's URL and salt fields
 * and clicks save, and the first test then reads back the JSON written under SetUp. That test also
 * drives AllSetActivity so that Stacks is zipped and posted to the MockWebServer, then checks the
 * request's path, its twotoken query value and its multipart body. The server holds exactly one
 * queued response, so the enqueue must come before the upload click. The second test shows that an
 * empty salt leaves no config file.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiSetActivityTest {
    /**
     * As a JUnit rule the server is started before each test and shut down after it; url() gives
     * the address the activity saves and posts to.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Builds the activity through create, start and resume, fills both fields and clicks save,
     * calling idle(0) after setup and after the click so that what the click posted has run before
     * the caller checks toasts and files.
     */
    private static ApiSetActivity save(String url, String salt) {
        ApiSetActivity activity = Robolectric.buildActivity(ApiSetActivity.class).setup().get();
        idle(0);
        ((EditText) activity.findViewById(R.id.api_url)).setText(url);
        ((EditText) activity.findViewById(R.id.api_salt)).setText(salt);
        activity.findViewById(R.id.api_save).performClick();
        idle(0);
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    // Save the API config, then the settings' API upload posts Stacks.zip there and notifies q and a.
    @Test
    public void saveThenUploadThroughSettings() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"q\":\"备份成功\",\"a\":\"共1个文件\"}"));
        String url = server.url("/backup.php").toString();
        ApiSetActivity set = save(url, "pepper");
        assertEquals("Success!", toast());
        // After saving, the URL field shows a fixed label instead of the address, while the file
        // (checked below) keeps the real URL.
        assertEquals("已配置接口地址", ((EditText) set.findViewById(R.id.api_url)).getText().toString());
        String json = new String(Files.readAllBytes(documents("SetUp/BackUpApi.txt").toPath()), StandardCharsets.UTF_8);
        JSONObject item = new JSONObject(json).getJSONArray("api").getJSONObject(0);
        assertEquals(url, item.getString("ApiUrl"));
        assertEquals("pepper", item.getString("UserSalt"));

        AllSetActivity settings = Robolectric.buildActivity(AllSetActivity.class).setup().get();
        idle(0);
        assertTrue(DiyUtils.writeTxtFile(documents("Stacks/Novel/a.txt"), "chapter"));
        // The backup-book click comes first; the test later reads documents/Stacks.zip and expects
        // it to be exactly the file the API upload sends.
        click(settings, R.id.set_backUpBook);
        click(settings, R.id.set_apiBackUp);
        assertArrayEquals(new String[]{"备份成功", "共1个文件"}, notification());

        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        HttpUrl sent = post.getRequestUrl();
        assertEquals("/backup.php", sent.encodedPath());
        // twotoken must equal the MD5 of the sent time, the literal YOUR_TOKEN_SALT and the sent
        // id, joined in that order; the saved salt pepper plays no part in it.
        assertEquals(DiyUtils.getMD5(sent.queryParameter("time") + "YOUR_TOKEN_SALT" + sent.queryParameter("id")),
                sent.queryParameter("twotoken"));
        // ISO-8859-1 maps every byte to exactly one char, so the zip's raw bytes can be searched
        // for inside the multipart text without any decoding loss.
        String body = post.getBody().readString(StandardCharsets.ISO_8859_1);
        byte[] zip = Files.readAllBytes(documents("Stacks.zip").toPath());
        assertTrue(body.contains("name=\"file\"; filename=\"Stacks.zip\""));
        assertTrue(body.contains(new String(zip, StandardCharsets.ISO_8859_1)));
    }

    // An empty salt is refused and nothing is written.
    @Test
    public void emptySaltRefused() {
        save(server.url("/backup.php").toString(), "");
        assertEquals("请配置接口参数", toast());
        assertFalse(documents("SetUp/BackUpApi.txt").exists());
    }
}
