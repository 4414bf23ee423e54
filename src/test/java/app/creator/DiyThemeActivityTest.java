/*
 * Tests DiyThemeActivity, which reads five colour fields plus a border choice and a dialog (明/暗)
 * choice. It applies them to MainActivity's static theme fields and writes them as JSON to
 * SetUp/UserTheme.txt. fill() maps its arguments onto the five fields in a fixed order, and
 * saved() parses the first entry of the theme array. On create the groups are checked one at a
 * time, and nothing is applied or written until every check passes.
 */
package app.creator;

import static app.creator.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiyThemeActivityTest {
    private DiyThemeActivity activity;

    @Before
    public void start() {
        MainActivity.isDiyTheme = false;
        MainActivity.isDayMode = true;
        activity = Robolectric.buildActivity(DiyThemeActivity.class).setup().get();
        idle(0);
    }

    private void fill(String... colours) {
        // Field order is status bar, main background, menu, text, hot key; fill's arguments follow
        // this order, and at least five must be given.
        int[] ids = {R.id.diy_colorStatus, R.id.diy_colorMainBg, R.id.diy_colorMenu, R.id.diy_colorText, R.id.diy_colorHotKey};
        for (int i = 0; i < ids.length; i++) ((EditText) activity.findViewById(ids[i])).setText(colours[i]);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private JSONObject saved() throws Exception {
        String text = new String(Files.readAllBytes(documents("SetUp/UserTheme.txt").toPath()), "UTF-8");
        return new JSONObject(text).getJSONArray("theme").getJSONObject(0);
    }

    // A theme typed in, applied to MainActivity and saved; saving again asks before overwriting.
    @Test
    public void createAppliesAndSavesTheme() throws Exception {
        // The status colour is given without # and in lower case, yet it is applied and saved as
        // #1A2B3C, so the activity adds the # and upper-cases the value.
        fill("1a2b3c", "#FAFAFA", "#000000", "#111111", "#424242");
        click(R.id.diy_colorBianKuang);
        choose(1);
        click(R.id.diy_colorAlert);
        // button2 is the dialog's negative button; here it picks 暗 as the dialog colour, which the
        // label then shows.
        press(android.R.id.button2);
        assertEquals("暗", ((TextView) activity.findViewById(R.id.diy_colorAlert)).getText().toString());
        click(R.id.diy_btnCreate);
        assertEquals("重启应用即可生效!", toast());
        assertTrue(MainActivity.isDiyTheme);
        assertEquals(Color.parseColor("#1A2B3C"), MainActivity.mainColor);
        assertEquals(Color.parseColor("#FAFAFA"), MainActivity.mainBgColor);
        // Border choice index 1 maps to the btnqj drawable and is saved as 暗.
        assertEquals(R.drawable.btnqj, MainActivity.btnStyle);
        assertFalse(MainActivity.isWhiteAlert);
        JSONObject theme = saved();
        assertEquals("#1A2B3C", theme.getString("mainColor"));
        assertEquals("#424242", theme.getString("bottomBtnTextColor"));
        assertEquals("暗", theme.getString("btnStyle"));
        assertEquals("暗", theme.getString("themeColor"));

        click(R.id.diy_colorAlert);
        press(android.R.id.button1);
        click(R.id.diy_btnCreate);
        // Once a theme file exists, create asks before overwriting it; the negative button leaves
        // the file as it was and shows Not Covered.
        press(android.R.id.button2);
        assertEquals("Not Covered", toast());
        assertEquals("暗", saved().getString("themeColor"));
        click(R.id.diy_btnCreate);
        press(android.R.id.button1);
        assertEquals("重启应用即可生效!", toast());
        assertEquals("明", saved().getString("themeColor"));
        assertTrue(MainActivity.isWhiteAlert);
    }

    // An empty field, a bad colour, the placeholder border and dialog labels; nothing applied.
    @Test
    public void badInputIsRefusedAndNothingApplied() {
        click(R.id.diy_btnClean);
        click(R.id.diy_btnCreate);
        assertEquals("设置项参数不得为空", toast());
        // 12345 has only five digits and is not a colour, so the status-bar check fails before any
        // other check runs.
        fill("12345", "#FFFFFF", "#000000", "#000000", "#424242");
        click(R.id.diy_btnCreate);
        assertEquals("请检查状态栏参数", toast());
        fill("#FFFFFF", "#FFFFFF", "#000000", "#000000", "#424242");
        click(R.id.diy_btnCreate);
        // With valid colours the border check still fails until a border is chosen; choice index 2
        // passes that check, and the dialog-label check fails next.
        assertEquals("请检查边框参数", toast());
        click(R.id.diy_colorBianKuang);
        choose(2);
        click(R.id.diy_btnCreate);
        assertEquals("请检查弹框参数", toast());
        assertFalse(MainActivity.isDiyTheme);
        assertFalse(documents("SetUp/UserTheme.txt").exists());
    }
}
