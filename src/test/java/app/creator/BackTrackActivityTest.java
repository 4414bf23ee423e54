/*
 * Tests BackTrackActivity, which lists saved versions of articles. The first test types two texts
 * into MainActivity, follows the intent started by its back-track button, picks the article and
 * then its older version, copies it and pastes it back into the editor. The second test opens the
 * screen with no history at all. The @Before resets MainActivity's static theme flags, which would
 * otherwise carry over between tests in the same JVM.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackTrackActivityTest {

    @Before
    public void theme() {
        MainActivity.isDiyTheme = false;
        MainActivity.isDayMode = true;
    }

    // An older version typed in the editor is found, copied and pasted back into the editor.
    @Test
    public void olderVersionIsCopiedBackToEditor() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        EditText edit = main.findViewById(R.id.main_edit);
        edit.setText("first");
        // The 5 ms pause separates the two edits, which the test expects to produce two separate
        // versions.
        Thread.sleep(5);
        edit.setText("second");
        main.findViewById(R.id.main_backTrack).performClick();
        idle(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BackTrackActivity.class.getName(), intent.getComponent().getClassName());
        BackTrackActivity back = Robolectric.buildActivity(BackTrackActivity.class, intent).setup().get();
        idle(0);

        back.findViewById(R.id.back_history).performClick();
        idle(0);
        // The history list has one entry per article, named by MainActivity.articleCreateTime, the
        // static creation time of the article just typed.
        assertArrayEquals(new String[]{MainActivity.articleCreateTime}, items());
        choose(0);
        String[] versions = items();
        assertEquals(2, versions.length);
        // The second entry is shown as a yyyy-MM-dd HH:mm:ss time; choosing index 1 shows first,
        // so the older text sits at that index.
        assertTrue(versions[1], versions[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        choose(1);
        assertEquals("first", ((TextView) back.findViewById(R.id.back_text)).getText().toString());
        back.findViewById(R.id.back_copy).performClick();
        idle(0);
        assertEquals("已复制该版本", toast());
        assertEquals("first", clip());

        edit.setSelection(edit.length());
        main.findViewById(R.id.btnPaste).performClick();
        idle(0);
        // The cursor was moved to the end first, so the paste appends: second followed by first
        // gives secondfirst.
        assertEquals("secondfirst", edit.getText().toString());
    }

    // An empty History folder, and copying before a version is chosen.
    @Test
    public void emptyHistoryAndNoVersion() {
        BackTrackActivity back = Robolectric.buildActivity(BackTrackActivity.class).setup().get();
        idle(0);
        back.findViewById(R.id.back_history).performClick();
        idle(0);
        assertEquals("当前路径没有文章", toast());
        back.findViewById(R.id.back_copy).performClick();
        idle(0);
        assertEquals("请先选择一个版本", toast());
        // No version was chosen, so nothing was copied and the clipboard stays null.
        assertNull(clip());
    }
}
