/*
 * Robolectric tests of MainActivity's startup and article handling, checked against the files it
 * keeps under the documents folder. Theme and blank title come from SetUp, drafts live in Creator,
 * versions in History and FlySave, archived articles in Stacks and deleted ones in Useless. Each
 * test seeds files through write(), starts the activity with start(), drives it with clicks and
 * dialog helpers, then checks files through read() and the views. pickStack(0) and rename() set
 * the stack and title that archiving and removal act on, so tests call them before those actions.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A valid theme: every colour is # plus six hex digits and both labels are 暗; the fallback
     * test breaks one field at a time with replace().
     */
    private static final String THEME = "{\"theme\":[{\"mainColor\":\"#102030\",\"mainBgColor\":\"#405060\","
            + "\"btnTextColor\":\"#FFFFFF\",\"mainTextColor\":\"#EEEEEE\",\"bottomBtnTextColor\":\"#DDDDDD\","
            + "\"btnStyle\":\"暗\",\"themeColor\":\"暗\"}]}";

    private MainActivity activity;

    private MainActivity start() {
        return start(new Intent(app(), MainActivity.class));
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume, and idle(300) then gives delayed startup work
        // time to run before the test looks; the field keeps the latest activity so the helpers
        // below act on it.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(300);
        return activity;
    }

    private static void write(String path, String text) throws IOException {
        File file = documents(path);
        // Parent folders are made first because seeded paths are nested, e.g.
        // Stacks/Novel/Story.txt.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(documents(path).toPath()), StandardCharsets.UTF_8);
    }

    private EditText editor() {
        return activity.findViewById(R.id.main_edit);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.main_articlename)).getText().toString();
    }

    /** Opens the hot-key panel and clicks one of its buttons. */
    private void panel(int id) {
        // idle(200) after opening lets the panel's delayed work run before the button inside it is
        // clicked.
        activity.findViewById(R.id.btnAllHotKey).performClick();
        idle(200);
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Same as panel() but long-presses the button; for main_del this removes the open archived
     * article from its stack instead of deleting a draft.
     */
    private void panelLong(int id) {
        activity.findViewById(R.id.btnAllHotKey).performClick();
        idle(200);
        activity.findViewById(id).performLongClick();
        idle(0);
    }

    /**
     * Opens the stack chooser and picks an entry by index; called again from inside a stack, it
     * lists that stack's sub-stacks.
     */
    private void pickStack(int index) {
        activity.findViewById(R.id.main_topleft).performClick();
        choose(index);
    }

    /**
     * A long press on the title opens a name dialog, and submit() enters the text there and
     * confirms it.
     */
    private void rename(String name) {
        activity.findViewById(R.id.main_articlename).performLongClick();
        idle(0);
        submit(name);
    }

    // A plain start shows the built-in blank title and makes the folders.
    @Test
    public void startShowsBlankTitleAndMakesFolders() {
        MainActivity activity = start();
        // The built-in blank title is shown when no SetUp/ArticleName.txt exists.
        assertEquals("没有人会像我一样", ((TextView) activity.findViewById(R.id.main_articlename)).getText().toString());
        for (String folder : new String[]{"SetUp", "Stacks", "Creator", "WebFile", "Useless"}) {
            assertTrue(folder, documents(folder).isDirectory());
        }
    }

    // A valid UserTheme.txt and ArticleName.txt set the colours, the border style and the blank title.
    @Test
    public void startAppliesUserThemeAndBlankTitle() throws IOException {
        write("SetUp/UserTheme.txt", THEME);
        // The trailing newline is dropped, so the title reads Untitled Draft.
        write("SetUp/ArticleName.txt", "Untitled Draft\n");
        start();
        assertTrue(MainActivity.isDiyTheme);
        assertEquals(R.drawable.btnqj, MainActivity.btnStyle);
        assertEquals(Color.parseColor("#EEEEEE"), editor().getCurrentTextColor());
        // The bottom bar takes mainBgColor (#405060) and the editor takes mainTextColor (#EEEEEE).
        assertEquals(Color.parseColor("#405060"),
                ((ColorDrawable) activity.findViewById(R.id.main_botLyt).getBackground()).getColor());
        assertEquals("Untitled Draft", title());
    }

    // A bad colour, border label or dialog label falls back to the day defaults.
    @Test
    public void badUserThemeFallsBackToDayDefaults() throws IOException {
        // Three single faults: a five-digit colour, a border label 亮 and a dialog label 无, neither
        // label being one the code accepts; each one must reject the whole theme.
        String[] bad = {THEME.replace("#102030", "#12345"), THEME.replace("\"btnStyle\":\"暗\"", "\"btnStyle\":\"亮\""),
                THEME.replace("\"themeColor\":\"暗\"", "\"themeColor\":\"无\"")};
        for (String theme : bad) {
            write("SetUp/UserTheme.txt", theme);
            // start() builds a new activity each time, so each bad file is read afresh; isDiyTheme
            // must come back false, the border btnsc and the text black.
            start();
            assertFalse(theme, MainActivity.isDiyTheme);
            assertEquals(theme, R.drawable.btnsc, MainActivity.btnStyle);
            assertEquals(theme, Color.BLACK, editor().getCurrentTextColor());
        }
    }

    // Typing saves the article and a History version.
    @Test
    public void typingAutoSaves() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.main_edit)).setText("hello");
        // The draft is written to Creator under the article's creation time, and History gets a
        // folder of the same name holding one version.
        assertTrue(documents("Creator/" + MainActivity.articleCreateTime + ".txt").isFile());
        assertEquals(1, documents("History/" + MainActivity.articleCreateTime).list().length);
    }

    // With auto-archive on, typing also overwrites the open article in the chosen stack.
    @Test
    public void typingWithAutoArchiveOverwritesStackArticle() throws IOException {
        // The file is empty, so only its presence can turn auto-archive on.
        write("SetUp/AutoGuiDang.txt", "");
        write("Stacks/Novel/Story.txt", "old words");
        start();
        pickStack(0);
        // Renaming to Story, the name of an existing file in the chosen stack, is what makes
        // typing overwrite Stacks/Novel/Story.txt.
        rename("Story");
        editor().setText("new words");
        assertEquals("new words", read("Stacks/Novel/Story.txt"));
    }

    // A text file handed in by a VIEW intent is copied into Creator/ and shown under its name.
    @Test
    public void viewIntentOpensFile() throws IOException {
        File notes = new File(app().getCacheDir(), "Notes.md");
        Files.write(notes.toPath(), "# Notes\nfirst line\n".getBytes(StandardCharsets.UTF_8));
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes), app(), MainActivity.class));
        // The trailing newline is dropped in both the editor and the Creator copy, and the title
        // is the file name before its dot.
        assertEquals("# Notes\nfirst line", editor().getText().toString());
        assertEquals("Notes", title());
        String[] copies = documents("Creator").list();
        assertEquals(1, copies.length);
        assertEquals("# Notes\nfirst line", read("Creator/" + copies[0]));
        // A name without a dot is taken whole.
        File plain = new File(app().getCacheDir(), "Plain");
        Files.write(plain.toPath(), "plain".getBytes(StandardCharsets.UTF_8));
        // A second activity is built from a new intent, and its title again comes from that
        // intent's file.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(plain), app(), MainActivity.class));
        assertEquals("Plain", title());
    }

    // Picking a stack lists its sub-stacks; a long press goes back to the root.
    @Test
    public void pickStackAndGoBackToRoot() {
        documents("Stacks/Novel/Part1").mkdirs();
        documents("Stacks/Poems").mkdirs();
        start();
        activity.findViewById(R.id.main_topleft).performClick();
        // The root list shows Novel before Poems; choosing index 0 enters Novel, and the next
        // pickStack lists Novel's only sub-stack, Part1.
        assertArrayEquals(new String[]{"Novel", "Poems"}, items());
        choose(0);
        assertEquals("Selected : Novel", toast());
        pickStack(0);
        assertEquals("Selected : Part1", toast());
        activity.findViewById(R.id.main_topleft).performLongClick();
        // The long press resets the chosen stack, so the chooser shows the root stacks again.
        assertEquals("已跳转到书堆根目录", toast());
        activity.findViewById(R.id.main_topleft).performClick();
        assertArrayEquals(new String[]{"Novel", "Poems"}, items());
    }

    // Creating a stack through its dialog.
    @Test
    public void createStack() {
        MainActivity activity = start();
        activity.findViewById(R.id.main_createStack).performClick();
        submit("Novel");
        assertTrue(documents("Stacks/Novel").isDirectory());
        assertEquals("已创建该书堆 : Novel", toast());
    }

    // A long press renames the title; a click opens an article of the chosen stack.
    @Test
    public void renameTitleAndOpenStackArticle() throws IOException {
        write("Stacks/Novel/Story.txt", "Once upon a time\n");
        start();
        rename("Chapter One");
        assertEquals("Chapter One", title());
        assertEquals("已命名文章标题", toast());
        pickStack(0);
        activity.findViewById(R.id.main_articlename).performClick();
        // Clicking the title lists the chosen stack's files with their extension; opening one sets
        // the title to the name without .txt and drops the trailing newline.
        assertArrayEquals(new String[]{"Story.txt"}, items());
        choose(0);
        assertEquals("Story", title());
        assertEquals("Once upon a time", editor().getText().toString());
    }

    // A title of 2 characters or fewer is refused.
    @Test
    public void shortTitleIsRefused() {
        start();
        // ab has 2 characters, so it fails the length check and the old title stays.
        rename("ab");
        assertEquals("标题文字长度应大于2", toast());
        assertEquals("没有人会像我一样", title());
    }

    // Archiving writes the article into the chosen stack.
    @Test
    public void archiveWritesIntoStack() throws IOException {
        documents("Stacks/Novel").mkdirs();
        start();
        pickStack(0);
        rename("Chapter");
        editor().setText("draft");
        // Archive writes the editor text to Stacks/<stack>/<title>.txt, here
        // Stacks/Novel/Chapter.txt.
        panel(R.id.main_guiDang);
        assertEquals("success", toast());
        assertEquals("draft", read("Stacks/Novel/Chapter.txt"));
    }

    // Archiving over an existing article asks first; cancel keeps it, confirm overwrites it.
    @Test
    public void archiveAsksBeforeOverwriting() throws IOException {
        write("Stacks/Novel/Chapter.txt", "kept");
        start();
        pickStack(0);
        rename("Chapter");
        editor().setText("newer");
        panel(R.id.main_guiDang);
        // button2 declines and keeps the old text; button1 further down confirms and overwrites
        // it.
        press(android.R.id.button2);
        assertEquals("Not Covered", toast());
        assertEquals("kept", read("Stacks/Novel/Chapter.txt"));
        panel(R.id.main_guiDang);
        press(android.R.id.button1);
        assertEquals("Covered", toast());
        assertEquals("newer", read("Stacks/Novel/Chapter.txt"));
    }

    // The article list shows Creator/ newest first and opens the chosen article.
    @Test
    public void articleListOpensArticle() throws IOException {
        write("Creator/2024-01-01 10:00:00.txt", "older text");
        write("Creator/2024-02-01 10:00:00.txt", "newer text");
        start();
        panel(R.id.main_articlelist);
        // Names are creation times, so the later file is listed first and index 1 opens the
        // earlier one; the title is its name without .txt.
        assertArrayEquals(new String[]{"2024-02-01 10:00:00.txt", "2024-01-01 10:00:00.txt"}, items());
        choose(1);
        assertEquals("2024-01-01 10:00:00", title());
        assertEquals("older text", editor().getText().toString());
    }

    // FlySave is refused before typing, then keeps a snapshot.
    @Test
    public void flySaveKeepsSnapshot() throws IOException {
        start();
        activity.findViewById(R.id.btnFlySave).performClick();
        // FlySave needs at least one edit of the current article; before any typing it only shows
        // a refusal toast.
        assertEquals("从未编辑当前文章", toast());
        editor().setText("snapshot");
        activity.findViewById(R.id.btnFlySave).performClick();
        assertEquals("Saved", toast());
        String folder = "FlySave/" + MainActivity.articleCreateTime;
        String[] saved = documents(folder).list();
        assertEquals(1, saved.length);
        // Each snapshot is one file named by digits plus .txt inside FlySave/<creation time>.
        assertTrue(saved[0].matches("\\d+\\.txt"));
        assertEquals("snapshot", read(folder + "/" + saved[0]));
    }

    // Delete copies the article, its History and FlySave into Useless/<name>/ and removes them.
    @Test
    public void deleteMovesArticleToUseless() throws IOException {
        write("Creator/Draft.txt", "to be deleted");
        write("History/Draft/1.txt", "to be");
        write("FlySave/Draft/2.txt", "to be del");
        // While History's copy can't be made (a file stands where its folder goes), nothing is deleted.
        write("Useless/Draft/History", "");
        start();
        panel(R.id.main_articlelist);
        // choose(0) opens Draft, the only article in Creator, which makes it the current article
        // that delete acts on.
        choose(0);
        panel(R.id.main_del);
        // The History copy cannot be made, so the delete stops and the originals in History and
        // Creator are still there.
        assertEquals("Save Failed", toast());
        assertEquals("to be", read("History/Draft/1.txt"));
        assertEquals("to be deleted", read("Creator/Draft.txt"));
        // Removing the blocking file lets the second delete copy all three items into
        // Useless/Draft and then remove the originals.
        documents("Useless/Draft/History").delete();
        panel(R.id.main_del);
        assertEquals("success", toast());
        assertEquals("to be deleted", read("Useless/Draft/Draft.txt"));
        assertEquals("to be", read("Useless/Draft/History/1.txt"));
        assertEquals("to be del", read("Useless/Draft/FlySave/2.txt"));
        assertFalse(documents("Creator/Draft.txt").exists());
        assertFalse(documents("History/Draft").exists());
        assertFalse(documents("FlySave/Draft").exists());
        // After the delete the editor is emptied and the title returns to the built-in blank.
        assertEquals("没有人会像我一样", title());
        assertEquals("", editor().getText().toString());
    }

    // A long press removes the open article from the chosen stack into Useless/ with a time prefix.
    @Test
    public void longPressDeleteRemovesFromStack() throws IOException {
        write("Stacks/Novel/Story.txt", "stack text");
        start();
        pickStack(0);
        activity.findViewById(R.id.main_articlename).performClick();
        choose(0);
        panelLong(R.id.main_del);
        assertEquals("已移除该归档文章", toast());
        assertFalse(documents("Stacks/Novel/Story.txt").exists());
        String[] removed = documents("Useless").list();
        assertEquals(1, removed.length);
        // The removed file keeps its name behind a yyyy-MM-dd HH:mm:ss prefix and a space.
        assertTrue(removed[0], removed[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Story\\.txt"));
        assertEquals("stack text", read("Useless/" + removed[0]));
    }

    // Delete and remove need a chosen article (and remove a chosen stack).
    @Test
    public void deleteAndRemoveNeedAChosenArticle() {
        documents("Stacks/Novel").mkdirs();
        start();
        // Without an opened article, delete is refused; the long press first needs a chosen stack
        // and then an opened article.
        panel(R.id.main_del);
        assertEquals("请先从列表中选择一篇文章", toast());
        panelLong(R.id.main_del);
        assertEquals("请选择书堆位置", toast());
        pickStack(0);
        panelLong(R.id.main_del);
        assertEquals("请先从列表中选择一篇文章", toast());
    }
}
