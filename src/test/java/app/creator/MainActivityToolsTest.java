/*
 * Robolectric tests of MainActivity's editing tools: Markdown preview, clipboard and counting
 * buttons, font and spacing dialogs, the hot-key panel, file and image sharing, the floating note
 * service, theme switching and the network features. Tests drive the activity with click(),
 * longClick() and type(), then read toasts, dialog titles, started intents and the files under the
 * documents folder. Network tests store refusingProxy() in proxy and read back the CONNECT line it
 * records. restore() puts back the ProxySelector captured when the test object was made, shuts the
 * proxy down and clears isJpgType and isCanUseCookie, static flags that would otherwise carry over
 * to later tests.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import io.noties.markwon.core.spans.StrongEmphasisSpan;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityToolsTest {
    /**
     * Captured when the test instance is built, before the test body runs, so restore() can undo
     * any change to the default selector made during the test.
     */
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private MockWebServer proxy;
    private MainActivity activity;

    @After
    public void restore() throws Exception {
        ProxySelector.setDefault(previousProxy);
        // Only the network tests set proxy; the null check skips shutdown for all the others.
        if (proxy != null) proxy.shutdown();
        MainActivity.isJpgType = false;
        MainActivity.isCanUseCookie = false;
    }

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return activity;
    }

    /**
     * Generic so each caller gets the view type it assigns to, without a cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    private void longClick(int id) {
        view(id).performLongClick();
        idle(0);
    }

    private void type(String text) {
        EditText edit = view(R.id.main_edit);
        edit.setText(text);
        // The cursor goes to the end so that paste and other insertions land after the typed text.
        edit.setSelection(text.length());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String dialogTitle() {
        // The title is taken as the first child of the first child of the dialog's content view,
        // so this helper depends on the dialog layout keeping the title there.
        ViewGroup body = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) body.getChildAt(0)).getText().toString();
    }

    /**
     * Expects the next started activity to be a chooser wrapping an ACTION_SEND of the given MIME
     * type, whose stream is a content URI from the app.Creator.fileProvider authority; returns
     * that inner send intent.
     */
    private Intent sharedIntent(String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("app.Creator.fileProvider", stream.getAuthority());
        return send;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(documents(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * After switching to preview, await() polls until read_text has text and a laid-out height,
     * and the final idle lets any follow-up work run before the test reads spans.
     */
    private void renderPreview(String markdown) throws InterruptedException {
        type(markdown);
        click(R.id.main_preview);
        TextView read = view(R.id.read_text);
        await(() -> read.getText().length() > 0 && read.getHeight() > 0);
        idle(100);
    }

    // Preview renders Markdown (heading, bold, strike, <align center>) and goes back to editing.
    @Test
    public void previewRendersMarkdownAndReturnsToEditing() throws Exception {
        start();
        renderPreview("# Hi\n**bold** ~~x~~\n\n<align center>mid</align>");
        Spanned shown = (Spanned) ((TextView) view(R.id.read_text)).getText();
        // The heading, bold and strike markers and the align tag are gone from the text, and the
        // blocks are separated by blank lines.
        assertEquals("Hi\n\nbold x\n\nmid", shown.toString());
        // In preview the button label flips to 编辑 and the read view replaces the editor.
        assertEquals("编辑", text(R.id.main_preview));
        assertEquals(View.VISIBLE, view(R.id.read_scroll).getVisibility());
        assertEquals(View.GONE, view(R.id.main_scroll).getVisibility());
        StrongEmphasisSpan[] bold = shown.getSpans(0, shown.length(), StrongEmphasisSpan.class);
        assertEquals("bold", shown.subSequence(shown.getSpanStart(bold[0]), shown.getSpanEnd(bold[0])).toString());
        StrikethroughSpan[] strike = shown.getSpans(0, shown.length(), StrikethroughSpan.class);
        assertEquals("x", shown.subSequence(shown.getSpanStart(strike[0]), shown.getSpanEnd(strike[0])).toString());
        // The <align center> tag becomes an AlignmentSpan with ALIGN_CENTER over the word mid.
        AlignmentSpan[] align = shown.getSpans(0, shown.length(), AlignmentSpan.class);
        assertEquals(android.text.Layout.Alignment.ALIGN_CENTER, align[0].getAlignment());
        assertEquals("mid", shown.subSequence(shown.getSpanStart(align[0]), shown.getSpanEnd(align[0])).toString());

        click(R.id.main_preview);
        assertEquals("预览", text(R.id.main_preview));
        assertEquals(View.VISIBLE, view(R.id.main_scroll).getVisibility());
        assertEquals(View.GONE, view(R.id.read_scroll).getVisibility());
        // Leaving preview keeps the editor's Markdown source exactly as typed.
        assertEquals("# Hi\n**bold** ~~x~~\n\n<align center>mid</align>", text(R.id.main_edit));
    }

    // Paste the clipboard, copy the body, copy the title (long press), copy the date, count characters.
    @Test
    public void pasteCopyDateAndCount() {
        start();
        type("abc");
        setClip("XY");
        click(R.id.btnPaste);
        // type() left the cursor after abc, so the clip XY is inserted there.
        assertEquals("abcXY", text(R.id.main_edit));

        // The clipboard is emptied first so the next check proves that copy wrote the body.
        setClip("");
        click(R.id.btnCopy);
        assertEquals("abcXY", clip());
        assertEquals("已复制正文", toast());

        longClick(R.id.btnCopy);
        // The long press copies the title, here the built-in blank title.
        assertEquals("没有人会像我一样", clip());
        assertEquals("已复制标题", toast());

        click(R.id.main_nowdate);
        assertTrue(clip(), clip().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Copied : " + clip(), toast());

        click(R.id.main_strnumber);
        // abcXY has 5 characters.
        assertEquals("字符数 : 5", toast());
    }

    // Clear empties the editor and leaves the preview; new article is refused while the current one is empty.
    @Test
    public void clearAndNewArticle() throws Exception {
        start();
        renderPreview("draft");
        click(R.id.main_clean);
        assertEquals("已清空", toast());
        assertEquals("", text(R.id.main_edit));
        // Clear also empties the preview text and returns to edit mode.
        assertEquals("", text(R.id.read_text));
        assertEquals("预览", text(R.id.main_preview));
        assertEquals(View.VISIBLE, view(R.id.main_scroll).getVisibility());

        type("first");
        String first = MainActivity.articleCreateTime;
        Thread.sleep(1000); // articles are named by the second they were created in
        // main_create starts a new empty article; a second click while that article is still empty
        // is refused.
        click(R.id.main_create);
        assertEquals("", text(R.id.main_edit));
        click(R.id.main_create);
        assertEquals("已存在空文章", toast());
        type("second");
        // Typing into the new article gives it a new creation time, and each draft keeps its own
        // Creator file.
        assertNotEquals(first, MainActivity.articleCreateTime);
        assertEquals("first", read("Creator/" + first + ".txt"));
        assertEquals("second", read("Creator/" + MainActivity.articleCreateTime + ".txt"));
    }

    // Font size and line spacing grow and shrink through their dialogs; preview refuses them.
    @Test
    public void fontSizeAndLineSpacing() throws Exception {
        start();
        EditText edit = view(R.id.main_edit);
        float size = edit.getTextSize();
        click(R.id.main_fontsize);
        press(android.R.id.button1);
        // Each confirm adds 3 to the text size and the toast shows the new size divided by 3; from
        // 42 the size becomes 45 and the toast reads 15.0.
        assertEquals(size + 3, edit.getTextSize(), 0.01);
        assertEquals("字号大小 : " + (size + 3) / 3, toast());
        click(R.id.main_fontsize);
        press(android.R.id.button2);
        assertEquals(size, edit.getTextSize(), 0.01);

        click(R.id.main_linespace);
        press(android.R.id.button1);
        // button1 raises the multiplier by 0.05, from 1.0 to 1.05, and button2 brings it back to
        // 1.0.
        assertEquals(1.05f, edit.getLineSpacingMultiplier(), 0.001);
        assertEquals("正文行距倍数 : " + edit.getLineSpacingMultiplier(), toast());
        click(R.id.main_linespace);
        press(android.R.id.button2);
        assertEquals(1.0f, edit.getLineSpacingMultiplier(), 0.001);

        renderPreview("x");
        // In preview both tools are refused with a toast instead of opening their dialogs.
        click(R.id.main_fontsize);
        assertEquals("预览模式不应调整字号", toast());
        click(R.id.main_linespace);
        assertEquals("预览模式不应调整行距", toast());
    }

    // The hot-key panel opens (收拢) and closes (面板); a panel tool closes it too.
    @Test
    public void hotKeyPanelOpensAndCloses() {
        start();
        View menu = view(R.id.main_lyoutMenu);
        assertEquals(View.GONE, menu.getVisibility());
        // The button reads 收拢 while the panel is open and 面板 while it is closed.
        click(R.id.btnAllHotKey);
        idle(200);
        assertEquals("收拢", text(R.id.btnAllHotKey));
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(R.id.btnAllHotKey);
        assertEquals("面板", text(R.id.btnAllHotKey));
        assertEquals(View.GONE, menu.getVisibility());

        click(R.id.btnAllHotKey);
        idle(200);
        // Using a tool inside the panel also closes it.
        click(R.id.main_strnumber);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("面板", text(R.id.btnAllHotKey));
    }

    // A quick scroll back up the text (ObservableScrollView) hides the open panel.
    @Test
    public void scrollingTheTextHidesThePanel() throws Exception {
        start();
        StringBuilder lines = new StringBuilder();
        // 200 lines make the text tall enough to scroll down to y 900.
        for (int i = 0; i < 200; i++) lines.append("line ").append(i).append('\n');
        type(lines.toString());
        click(R.id.btnAllHotKey);
        idle(200);
        View menu = view(R.id.main_lyoutMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ScrollView scroll = view(R.id.main_scroll);
        // The app compares the position 50 ms and 100 ms after the scroll starts; retried for slow timers.
        for (int i = 0; i < 10 && menu.getVisibility() == View.VISIBLE; i++) {
            // Each round scrolls down to 900 and then back up to 600, so the positions compared
            // after the scroll starts show an upward move; the loop stops once the menu is gone.
            scroll.scrollTo(0, 900);
            Thread.sleep(75);
            scroll.scrollTo(0, 600);
            Thread.sleep(100);
            idle(0);
        }
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("面板", text(R.id.btnAllHotKey));
    }

    // Edit mode asks for a title, then shares Documents/SendFile/<title>.txt; long press shares .md.
    @Test
    public void sendArticleAsTextAndMarkdown() throws Exception {
        start();
        type("Body text");
        click(R.id.main_sendfile);
        // With no file name set, send shows this toast and opens a name dialog, starting no
        // intent; the submitted name becomes the title.
        assertEquals("请设置文件名", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        submit("Essay");
        assertEquals("Essay", text(R.id.main_articlename));

        click(R.id.main_sendfile);
        // In edit mode the body is written to SendFile/<title>.txt and shared under the provider's
        // /send/ path.
        assertEquals("Body text", read("SendFile/Essay.txt"));
        Uri stream = sharedIntent("text/*").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("/send/Essay.txt", stream.getPath());

        longClick(R.id.main_sendfile);
        stream = sharedIntent("text/*").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("/send/Essay.md", stream.getPath());
        assertEquals("Body text", read("SendFile/Essay.md"));
    }

    // Preview mode exports a PNG long image and shares it (发送).
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendPreviewAsPngImage() throws Exception {
        start();
        ((TextView) view(R.id.main_articlename)).setText("Picture");
        renderPreview("# Long image\nsome text");
        click(R.id.main_sendfile);
        // The file starts with the PNG signature: byte 0x89 followed by the letters PNG.
        byte[] png = Files.readAllBytes(documents("SendFile/Picture.png").toPath());
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        press(android.R.id.button1);
        Uri stream = sharedIntent("image/*").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("/send/Picture.png", stream.getPath());
    }

    // With JPG chosen (SetUp/ImgType.txt) the image is a JPEG; 另存 without storage permission asks for it.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveJpgImageAsksForStoragePermission() throws Exception {
        assertTrue(documents("SetUp").mkdirs());
        // An ImgType.txt holding 80 selects JPEG at quality 80, which start reads into the static
        // isJpgType and imgQuality.
        Files.write(documents("SetUp/ImgType.txt").toPath(), "80".getBytes(StandardCharsets.UTF_8));
        start();
        assertTrue(MainActivity.isJpgType);
        assertEquals(80, MainActivity.imgQuality);
        ((TextView) view(R.id.main_articlename)).setText("Picture");
        renderPreview("some text");
        click(R.id.main_sendfile);
        byte[] jpg = Files.readAllBytes(documents("SendFile/Picture.jpg").toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        // button2 (另存) saves the image elsewhere, which needs storage permission; confirming the
        // permission dialog requests it under REQUEST_EXTERNAL_STORAGE.
        press(android.R.id.button2);
        assertEquals("授予存储权限", dialogTitle());
        press(android.R.id.button1);
        assertEquals("请授予存储权限", toast());
        assertEquals(MainActivity.REQUEST_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    // Without overlay permission the click opens the permission screen and starts nothing.
    @Test
    public void floatNoteWithoutPermissionOpensSettings() {
        // Overlay permission is denied, so the click opens the system permission screen for this
        // package and starts no NoteService.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        click(R.id.main_floatNote);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:app.creator", settings.getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(MainActivity.noteService);
    }

    // With the permission the click starts NoteService, whose window holds a note to type in;
    // close removes the window and resets noteService.
    @Test
    public void floatNoteStartsNoteWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        click(R.id.main_floatNote);
        // The static noteService flag is set by the click; because Robolectric only records
        // started services, the recorded intent is then run by hand through a ServiceController.
        assertTrue(MainActivity.noteService);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NoteService.class.getName(), started.getComponent().getClassName());
        ServiceController<NoteService> controller = Robolectric.buildService(NoteService.class, started).create().startCommand(0, 1);
        NoteService service = controller.get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Service.WINDOW_SERVICE));
        View window = null;
        // The note window is found among the views the service added to its window manager, by the
        // note_edit it contains.
        for (View view : windows.getViews()) if (view.findViewById(R.id.note_edit) != null) window = view;
        assertNotNull(window);
        EditText note = window.findViewById(R.id.note_edit);
        note.setText("buy milk");
        assertEquals("buy milk", note.getText().toString());

        window.findViewById(R.id.note_close).performClick();
        // Close makes the service stop itself; destroy() then runs its teardown, after which the
        // window is gone and noteService is false.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windows.getViews().contains(window));
        assertFalse(MainActivity.noteService);
    }

    // The theme switch goes to night mode.
    @Test
    public void switchToNightMode() {
        start();
        click(R.id.main_changeTheme);
        assertEquals("夜间模式", toast());
        assertFalse(MainActivity.isDayMode);
        // Night mode uses the btnqj border and #D6D6D6 editor text; a second click returns to day
        // mode.
        assertEquals(R.drawable.btnqj, MainActivity.btnStyle);
        assertEquals(Color.parseColor("#D6D6D6"), ((TextView) view(R.id.main_edit)).getCurrentTextColor());
        click(R.id.main_changeTheme);
        assertEquals("白天模式", toast());
        assertTrue(MainActivity.isDayMode);
    }

    // Back-track, theme editor and settings screens open.
    @Test
    public void panelOpensOtherScreens() {
        start();
        click(R.id.main_backTrack);
        // Each screen is checked by the component of the next started intent, which
        // getNextStartedActivity also takes off the queue.
        assertEquals(BackTrackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        longClick(R.id.main_changeTheme);
        assertEquals(DiyThemeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.main_setting);
        assertEquals(AllSetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // The image host first asks for consent (SetUp/AgreeExemption.txt), then for storage permission.
    @Test
    public void imageHostAsksConsentThenPermission() {
        start();
        click(R.id.btnInsertPic);
        assertEquals("免责许可", dialogTitle());
        // Accepting the consent dialog writes SetUp/AgreeExemption.txt, and with that file present
        // the next click goes on to the storage permission dialog.
        press(android.R.id.button1);
        assertEquals("Freedom Is Endless", toast());
        assertTrue(documents("SetUp/AgreeExemption.txt").isFile());

        click(R.id.btnInsertPic);
        assertEquals("授予存储权限", dialogTitle());
        press(android.R.id.button1);
        assertEquals("请授予存储权限", toast());
    }

    // The account check refuses a bad account; a valid one is saved and a login attempted.
    @Test
    public void imageHostAccountCheckAndLogin() throws Exception {
        assertTrue(documents("SetUp").mkdirs());
        Files.write(documents("SetUp/AgreeExemption.txt").toPath(), "ok".getBytes(StandardCharsets.UTF_8));
        // With consent on file and storage permission granted, the click goes straight to the
        // account dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        proxy = refusingProxy();
        start();
        click(R.id.btnInsertPic);
        // The account is typed as phone&password; 1380013800 has 10 digits, is refused, and no
        // account file is written.
        submit("1380013800&pw");
        assertEquals("请检查账号密码", toast());
        File account = new File(app().getFilesDir(), "FanYaAccount.txt");
        assertFalse(account.exists());

        click(R.id.btnInsertPic);
        submit("13800138000&secret");
        // The valid account is saved in the app's private files folder as phone&, then the
        // password secret Base64-encoded as c2VjcmV0, then a newline, and not under
        // documents/SetUp.
        assertEquals("13800138000&c2VjcmV0\n", new String(Files.readAllBytes(account.toPath()), StandardCharsets.UTF_8));
        assertFalse(documents("SetUp/FanYaAccount.txt").exists());
        // The login ends later, so the test awaits its error toast; the proxy's first recorded
        // request shows the login went out as a CONNECT to port 443 of the login host.
        await(() -> "登录出错".equals(toast()));
        assertEquals("登录出错", toast());
        assertEquals("CONNECT passport2.chaoxing.com:443 HTTP/1.1",
                proxy.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }

    // With a login kept, the picked image is uploaded to the image host (its proxy refuses here: 上传失败).
    @Test
    public void imageHostUploadsPickedImage() throws Exception {
        assertTrue(DiyUtils.writeTxtFile(documents("SetUp/AgreeExemption.txt"), "ok"));
        assertTrue(DiyUtils.writeTxtFile(new File(app().getFilesDir(), "FanYaAccount.txt"), "13800138000&c2VjcmV0"));
        assertTrue(DiyUtils.writeTxtFile(documents("photo.png"), "image"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        proxy = refusingProxy();
        start();
        // What a successful login leaves: the cookies and the flag.
        Field cookies = MainActivity.class.getDeclaredField("fanYaCookie");
        cookies.setAccessible(true);
        cookies.set(null, Collections.singletonList("JSESSIONID=1"));
        MainActivity.isCanUseCookie = true;
        click(R.id.btnInsertPic);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser result is fed back as RESULT_OK carrying the seeded file's URI, the same
        // shape a picker would return.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(documents("photo.png"))));
        assertEquals("已选取图片", toast());
        await(() -> "上传失败".equals(toast()));
        assertEquals("上传失败", toast());
        // The failed upload clears isCanUseCookie; the recorded CONNECT shows the upload went to
        // the upload host's port 443.
        assertFalse(MainActivity.isCanUseCookie);
        assertEquals("CONNECT groupweb.chaoxing.com:443 HTTP/1.1",
                proxy.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }

    // Long press opens the link of a Markdown image on the clipboard in WebActivity.
    @Test
    public void imageHostLongPressOpensClipboardLink() {
        start();
        setClip("no");
        longClick(R.id.btnInsertPic);
        // The clipboard must hold a Markdown image, and the text no fails this check.
        assertEquals("请检查剪切板内容", toast());
        setClip("![](https://img.example/a.png)");
        longClick(R.id.btnInsertPic);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The URL inside the parentheses is passed to WebActivity in the jx extra.
        assertEquals("https://img.example/a.png", web.getStringExtra("jx"));
    }

    // A yun:// link on the clipboard is offered on resume; 确定 switches to preview and fetches it.
    @Test
    public void cloudLinkArticleIsOfferedAndFetched() throws Exception {
        proxy = refusingProxy();
        // The link is put on the clipboard before start, and idle(1000) lets the resume-time check
        // show its dialog.
        setClip("yun://abc/defgh");
        start();
        idle(1000);
        assertEquals("云链互联", dialogTitle());
        // Offering the link empties the clipboard.
        assertEquals("", clip());
        // Here button2 is 确定: it switches to preview and starts the fetch, which the proxy records
        // as a CONNECT to the link's host.
        press(android.R.id.button2);
        assertEquals("编辑", text(R.id.main_preview));
        assertTrue(ShadowToast.showedToast("解析云链文件"));
        await(() -> "这位同学，该请求闭关修炼中、或已圆寂".equals(toast()));
        assertEquals("这位同学，该请求闭关修炼中、或已圆寂", toast());
        assertEquals("CONNECT cloudlink.example:443 HTTP/1.1",
                proxy.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }
}
