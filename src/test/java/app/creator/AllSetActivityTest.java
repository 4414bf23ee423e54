/*
 * Robolectric tests that drive AllSetActivity by clicking its setting entries and checking the
 * result: toasts, dialog choices, started activities, files under the documents folder and
 * MainActivity's static settings. Each test builds a fresh activity through start, and click
 * performs the click and then idles, as start does after setup. The MockWebServer rule gives each
 * test its own server for the WebDAV upload.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
public class AllSetActivityTest {
    /**
     * A valid theme: five colours and two 明 labels. themeImportChecks replaces each value in turn
     * with red, and themeImportExportDelete swaps only the last 明, the one followed by a closing
     * brace, for 暗.
     */
    private static final String THEME = "{\"theme\":[{\"mainColor\":\"#FFFFFF\",\"mainBgColor\":\"#FAFAFA\",\"btnTextColor\":\"#000000\","
            + "\"mainTextColor\":\"#111111\",\"bottomBtnTextColor\":\"#424242\",\"btnStyle\":\"明\",\"themeColor\":\"明\"}]}";

    /**
     * As a JUnit rule, the server is started before each test and shut down after it.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    private AllSetActivity activity;

    private AllSetActivity start() {
        // setup runs the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(AllSetActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private Intent started() {
        // Each call removes the next recorded intent, so every click that starts an activity needs
        // its own call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(documents(path).toPath()), "UTF-8");
    }

    private static void write(String path, String text) {
        assertTrue(DiyUtils.writeTxtFile(documents(path), text));
    }

    private static List<String> entries() throws IOException {
        // Lists the entry names inside Stacks.zip so tests can check which files the backup
        // included.
        try (ZipFile zip = new ZipFile(documents("Stacks.zip"))) {
            List<String> names = new ArrayList<>();
            for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
            return names;
        }
    }

    // Back up Stacks/ into Stacks.zip; a second backup asks first, and cancel keeps the old zip.
    @Test
    public void backUpStacksAsksBeforeOverwriting() throws Exception {
        start();
        write("Stacks/Novel/a.txt", "chapter");
        click(R.id.set_backUpBook);
        // The first backup finds no zip, so it writes one without asking.
        assertEquals("Success!", toast());
        assertTrue(entries().contains("Stacks/Novel/a.txt"));
        write("Stacks/Novel/b.txt", "more");
        click(R.id.set_backUpBook);
        // button2 is the dialog's negative button, which cancels the overwrite.
        press(android.R.id.button2);
        assertEquals("Not Covered", toast());
        // b.txt is absent, so the zip from the first backup was kept.
        assertFalse(entries().contains("Stacks/Novel/b.txt"));
    }

    // WebDAV upload of Stacks.zip (a missing config first opens the WebDAV settings).
    @Test
    public void webDavUploadNotifies() throws Exception {
        // The dispatcher is set before start, so every request the activity makes is answered.
        server.setDispatcher(webDav());
        start();
        click(R.id.set_webDavBackUp);
        assertEquals("请先配置WebDAV", toast());
        assertEquals(WebDavActivity.class.getName(), started().getComponent().getClassName());

        String url = server.url("/dav/").toString();
        // The WebDAV config is written under getFilesDir, not under the documents folder the other
        // settings use.
        assertTrue(DiyUtils.writeTxtFile(new File(app().getFilesDir(), "SetUp/WebDAV.txt"),
                "{\"WebDAV\":[{\"ApiUrl\":\"" + url + "\",\"UserName\":\"ann\",\"UserKey\":\"k1\"}]}"));
        write("Stacks/Novel/a.txt", "chapter");
        // A local backup first creates Stacks.zip, the file the upload sends.
        click(R.id.set_backUpBook);
        click(R.id.set_webDavBackUp);
        assertArrayEquals(new String[]{"这位同学，WebDAV备份已完成", "Creator有你更精彩！"}, notification());

        // The folder requests come first; takeRequest returns requests in the order they arrived,
        // so the PUT is taken after them.
        assertFoldersMade(server);
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        // The upload name is Stacks-, a run of digits and .zip inside the CreatorStacks folder.
        assertTrue(put.getPath(), put.getPath().matches("/dav/Creator/CreatorStacks/Stacks-\\d+\\.zip"));
        // Basic authentication is built from UserName and UserKey.
        assertEquals(Credentials.basic("ann", "k1"), put.getHeader("Authorization"));
        // The uploaded body must match the local zip byte for byte.
        assertArrayEquals(Files.readAllBytes(documents("Stacks.zip").toPath()), put.getBody().readByteArray());
    }

    // The API upload without a config asks for one and opens the API settings (upload: ApiSetActivityTest);
    // an address that is no URL is refused.
    @Test
    public void apiUploadWithoutConfigOpensApiSettings() {
        start();
        click(R.id.set_apiBackUp);
        assertEquals("请先配置服务器接口", toast());
        assertEquals(ApiSetActivity.class.getName(), started().getComponent().getClassName());
        // The address begins with http but has no colon after it, so it passes a plain prefix
        // check and is still refused.
        write("SetUp/BackUpApi.txt", "{\"api\":[{\"ApiUrl\":\"http//api.example/\",\"UserSalt\":\"pepper\"}]}");
        write("Stacks.zip", "PK");
        click(R.id.set_apiBackUp);
        assertEquals("请配置接口参数", toast());
    }

    // The WebDAV and API setting entries open their screens.
    @Test
    public void settingEntriesOpenScreens() {
        start();
        click(R.id.set_setWebDavBackUp);
        assertEquals(WebDavActivity.class.getName(), started().getComponent().getClassName());
        click(R.id.set_setApiBackUp);
        assertEquals(ApiSetActivity.class.getName(), started().getComponent().getClassName());
    }

    // An empty stack is removed; a stack holding an article is refused.
    @Test
    public void removeEmptyStackOnly() {
        start();
        assertTrue(documents("Stacks/Empty").mkdirs());
        write("Stacks/Full/a.txt", "text");
        click(R.id.set_delStack);
        // A stack holding an article must be refused and its file left in place.
        submit("Full");
        assertEquals("Failed-存在文章或子书堆！", toast());
        assertTrue(documents("Stacks/Full/a.txt").exists());
        click(R.id.set_delStack);
        submit("Empty");
        assertEquals("已移除书堆：Empty", toast());
        assertFalse(documents("Stacks/Empty").exists());
    }

    // The blank-article title is saved.
    @Test
    public void setArticleName() throws Exception {
        start();
        click(R.id.set_articleName);
        submit("Untitled");
        assertEquals("Untitled", read("SetUp/ArticleName.txt"));
        assertEquals("重启应用即可生效!", toast());
    }

    // Auto-archive on writes its file, off deletes it.
    @Test
    public void autoArchiveOnOff() {
        start();
        click(R.id.set_autoGuiDang);
        // button1 is the positive button, which turns the setting on.
        press(android.R.id.button1);
        assertTrue(documents("SetUp/AutoGuiDang.txt").exists());
        assertTrue(MainActivity.isAutoGuiDang);
        click(R.id.set_autoGuiDang);
        press(android.R.id.button2);
        assertEquals("已禁用自动归档", toast());
        assertFalse(documents("SetUp/AutoGuiDang.txt").exists());
        assertFalse(MainActivity.isAutoGuiDang);
    }

    // JPG with a quality saves it; PNG deletes the setting.
    @Test
    public void imageTypeJpgThenPng() throws Exception {
        start();
        click(R.id.set_imgType);
        press(android.R.id.button1);
        // A quality of 85 lies within 10-99, so it is saved as text and applied to MainActivity at
        // once.
        submit("85");
        assertEquals("画质百分比: 85%", toast());
        assertEquals("85", read("SetUp/ImgType.txt"));
        assertTrue(MainActivity.isJpgType);
        assertEquals(85, MainActivity.imgQuality);
        click(R.id.set_imgType);
        // Choosing PNG deletes the file rather than writing a value.
        press(android.R.id.button2);
        assertEquals("图片文件格式：PNG", toast());
        assertFalse(documents("SetUp/ImgType.txt").exists());
        assertFalse(MainActivity.isJpgType);
    }

    // A quality outside 10-99 is refused and nothing is written.
    @Test
    public void imageQualityOutsideRangeRefused() {
        start();
        // Each input fails the 10-99 rule: empty, one digit, a leading zero (the first digit must
        // be 1-9), three digits, and a non-digit.
        for (String bad : new String[]{"", "9", "09", "100", "8a"}) {
            click(R.id.set_imgType);
            press(android.R.id.button1);
            submit(bad);
            // The bad input is the assertion message, so a failure names the value that got
            // through.
            assertEquals(bad, "画质百分比应为10-99。", toast());
            assertFalse(documents("SetUp/ImgType.txt").exists());
        }
    }

    // Open the theme editor; import from the clipboard, overwrite after confirming, export, delete.
    @Test
    public void themeImportExportDelete() throws Exception {
        start();
        click(R.id.set_setDiyTheme);
        assertEquals(DiyThemeActivity.class.getName(), started().getComponent().getClassName());
        setClip(THEME);
        click(R.id.set_importDiyTheme);
        // The first import finds no theme file, so it saves without a dialog.
        assertEquals("重启应用即可生效!", toast());
        assertEquals("#FFFFFF", new JSONObject(read("SetUp/UserTheme.txt")).getJSONArray("theme").getJSONObject(0).getString("mainColor"));
        setClip(THEME.replace("\"明\"}", "\"暗\"}"));
        click(R.id.set_importDiyTheme);
        // The second import finds the file and overwrites it only after confirm.
        press(android.R.id.button1);
        String saved = read("SetUp/UserTheme.txt");
        assertTrue(saved, saved.contains("\"themeColor\":\"暗\""));
        // Clearing the clipboard first means the comparison below proves the export wrote it.
        setClip("");
        click(R.id.set_exportDiyTheme);
        assertEquals("Copied", toast());
        assertEquals(saved, clip());
        click(R.id.set_delDiyTheme);
        press(android.R.id.button1);
        assertFalse(documents("SetUp/UserTheme.txt").exists());
    }

    // A bad colour, border or dialog label in the imported theme is named and nothing is saved.
    @Test
    public void themeImportChecks() {
        start();
        String[] bad = {"\"mainColor\":\"#FFFFFF\"", "\"mainBgColor\":\"#FAFAFA\"", "\"btnTextColor\":\"#000000\"",
                "\"mainTextColor\":\"#111111\"", "\"bottomBtnTextColor\":\"#424242\"", "\"btnStyle\":\"明\"", "\"themeColor\":\"明\""};
        for (int i = 0; i < bad.length; i++) {
            // replaceFirst swaps the quoted value after the colon, so "mainColor":"#FFFFFF"
            // becomes "mainColor":"red". The toast numbers the fields 1-7 in the order of this
            // array.
            setClip(THEME.replace(bad[i], bad[i].replaceFirst(":\".*\"", ":\"red\"")));
            click(R.id.set_importDiyTheme);
            assertEquals("请检查主题配置-" + (i + 1), toast());
        }
        assertFalse(documents("SetUp/UserTheme.txt").exists());
    }

    // Tutorial and thanks open WebActivity; joining the group without QQ gives a toast.
    @Test
    public void tutorialThanksAndGroup() {
        start();
        click(R.id.set_useTutorial);
        Intent tutorial = started();
        assertEquals(WebActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals("https://bbs.creator.example/47.html", tutorial.getStringExtra("jx"));
        click(R.id.set_thanksList);
        assertEquals("https://bbs.creator.example/42.html", started().getStringExtra("jx"));
        // With checkActivities on, starting an intent that no activity resolves throws, which is
        // how QQ being absent is simulated.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.set_joinGroup);
        assertEquals("请检查是否安装QQ", toast());
    }

    // Checking for updates asks the fixed address; here its proxy refuses, and the failure toast shows.
    @Test
    public void checkUpdateFailure() throws Exception {
        // refusingProxy changes the default ProxySelector, so the old one is saved here and
        // restored in finally.
        ProxySelector previous = ProxySelector.getDefault();
        MockWebServer proxy = refusingProxy();
        try {
            start();
            click(R.id.set_checkUpdate);
            // The failure arrives from a network callback, so the test waits for the toast rather
            // than asserting at once.
            await(() -> "这位同学，该请求闭关修炼中、或已圆寂".equals(toast()));
            assertEquals("这位同学，该请求闭关修炼中、或已圆寂", toast());
            // A CONNECT to port 443 shows the HTTPS request was tunnelled to the proxy, which then
            // refused it.
            assertEquals("CONNECT creator.example:443 HTTP/1.1", proxy.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        } finally {
            ProxySelector.setDefault(previous);
            proxy.shutdown();
        }
    }
}
