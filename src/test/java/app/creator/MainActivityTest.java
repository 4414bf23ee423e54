package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return activity;
    }

    // M1: a plain start shows the built-in blank title and makes the folders.
    @Test
    public void startShowsBlankTitleAndMakesFolders() {
        MainActivity activity = start();
        assertEquals("没有人会像我一样", ((TextView) activity.findViewById(R.id.main_articlename)).getText().toString());
        for (String folder : new String[]{"SetUp", "Stacks", "Creator", "WebFile", "Useless"}) {
            assertTrue(folder, documents(folder).isDirectory());
        }
    }

    // M2: typing saves the article and a History version.
    @Test
    public void typingAutoSaves() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.main_edit)).setText("hello");
        assertTrue(documents("Creator/" + MainActivity.articleCreateTime + ".txt").isFile());
        assertEquals(1, documents("History/" + MainActivity.articleCreateTime).list().length);
    }

    // M4: creating a stack through its dialog.
    @Test
    public void createStack() {
        MainActivity activity = start();
        activity.findViewById(R.id.main_createStack).performClick();
        submit("Novel");
        assertTrue(documents("Stacks/Novel").isDirectory());
        assertEquals("已创建该书堆 : Novel", toast());
    }
}
