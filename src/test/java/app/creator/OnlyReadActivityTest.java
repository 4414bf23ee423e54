/*
 * Drives OnlyReadActivity under Robolectric as a user would, through the TestSupport helpers that
 * idle the main looper, pick list items, answer dialogs and read toasts and the clipboard. Article
 * files are written into the app's Documents folder before the activity opens. Results are then
 * checked both on screen and on disk. Each test first sets MainActivity's static theme flags to
 * day mode without a custom theme, so the activity always starts from the same theme.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlyReadActivityTest {
    private OnlyReadActivity activity;

    @Before
    public void start() {
        MainActivity.isDiyTheme = false;
        MainActivity.isDayMode = true;
    }

    private void open() {
        // setup() takes the activity through create, start and resume; idle(0) then runs whatever
        // startup posted to the main thread, so lists and dialogs are ready.
        activity = Robolectric.buildActivity(OnlyReadActivity.class, new Intent(app(), OnlyReadActivity.class)).setup().get();
        idle(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling 200 ms, not 0, also runs work a click posts with a short delay.
        idle(200);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // Pick a stack, read an article, copy it, edit it and save it back after confirming the overwrite.
    @Test
    public void readCopyEditAndSaveArticle() throws Exception {
        File article = documents("Stacks/Novel/Chapter.txt");
        assertTrue(article.getParentFile().mkdirs());
        Files.write(article.toPath(), "line one".getBytes("UTF-8"));
        // A file name without a dot checks that it is listed and titled whole, while Chapter.txt
        // is later titled Chapter.
        Files.write(documents("Stacks/Novel/Notes").toPath(), "no dot".getBytes("UTF-8"));
        open();
        click(R.id.read_topleft);
        assertArrayEquals(new String[]{"Novel"}, items());
        choose(0);
        click(R.id.read_articlename);
        assertArrayEquals(new String[]{"Chapter.txt", "Notes"}, items());
        choose(1);
        assertEquals("Notes", text(R.id.read_articlename));
        click(R.id.read_articlename);
        choose(0);
        // The read text gains a trailing newline ("line one" becomes "line one\n"), and the copy
        // and the editor both carry it.
        assertEquals("line one\n", text(R.id.read_text));
        assertEquals("Chapter", text(R.id.read_articlename));
        click(R.id.read_copy);
        assertEquals("line one\n", clip());
        click(R.id.read_articleedit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_scrollTwo).getVisibility());
        assertEquals("line one\n", text(R.id.read_edit));
        ((TextView) activity.findViewById(R.id.read_edit)).setText("line two");
        click(R.id.read_bookSave);
        // button1 is the positive button, confirming the overwrite of the existing Chapter.txt.
        press(android.R.id.button1);
        assertEquals("Covered!", toast());
        // The saved file holds exactly the typed text, with no added newline.
        assertEquals("line two", read(article));
    }

    // Saving needs a title and a stack; a new stack is made and a new article saved in it.
    @Test
    public void saveNeedsTitleAndStack() throws Exception {
        open();
        click(R.id.read_bookSave);
        assertEquals("请输入文章标题", toast());
        // A long click on the title opens the input dialog; idle(0) lets it show before submit()
        // fills it.
        activity.findViewById(R.id.read_articlename).performLongClick();
        idle(0);
        submit("Ode");
        click(R.id.read_bookSave);
        assertEquals("请选择书堆位置", toast());
        click(R.id.read_bookMkdir);
        submit("Poems");
        assertEquals("Success!", toast());
        assertTrue(documents("Stacks/Poems").isDirectory());
        click(R.id.read_articleedit);
        ((TextView) activity.findViewById(R.id.read_edit)).setText("verse");
        click(R.id.read_topleft);
        // Poems is the only stack, so index 0 selects it.
        choose(0);
        click(R.id.read_bookSave);
        assertEquals("Success!", toast());
        assertEquals("verse", read(documents("Stacks/Poems/Ode.txt")));
    }
}
