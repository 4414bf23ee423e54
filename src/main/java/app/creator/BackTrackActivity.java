/*
 * Lets the user pick one of two version folders, then an article folder inside it, then a version
 * file, through two single-choice dialogs, and shows the chosen version's text. Each version file
 * is named by a millisecond count plus an extension, and that count is shown as a date. The last
 * text read is kept in shownText, which the copy button needs; until a version has been read it
 * stays null, and copying only shows a hint.
 */
package app.creator;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Browses the versions the editor keeps in History/ and FlySave/: a folder, an article, a version
 * (newest first); the chosen version is shown and can be copied back to the editor.
 */
public class BackTrackActivity extends Activity {
    private LinearLayout back_botLyt;
    private Button back_history, back_flySave, back_copy;
    private TextView back_text;
    private String shownText;
    private int option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(MainActivity.isWhiteAlert ? R.style.WhiteTheme : R.style.DarkTheme);
        } catch (Throwable ignored) {
        }
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // option is stored so that onResume and the version dialog can set the same flags again.
        option = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().getDecorView().setSystemUiVisibility(option);
        setContentView(R.layout.backtrack);
        back_botLyt = findViewById(R.id.back_botLyt);
        back_history = findViewById(R.id.back_history);
        back_flySave = findViewById(R.id.back_flySave);
        back_copy = findViewById(R.id.back_copy);
        back_text = findViewById(R.id.back_text);
        diyStyle();

        // Concatenating with an empty string turns the File into its path text.
        String documents = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "";
        back_history.setOnClickListener(v -> chooseArticle(documents + "/History/"));
        back_flySave.setOnClickListener(v -> chooseArticle(documents + "/FlySave/"));
        back_copy.setOnClickListener(v -> {
            if (shownText == null) {
                ToastUtils.tipToast(getApplicationContext(), "请先选择一个版本");
            } else {
                DiyUtils.copyString(getApplicationContext(), shownText);
                ToastUtils.tipToast(getApplicationContext(), "已复制该版本");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(option);
    }

    private void chooseArticle(String folderPath) {
        // A null list, returned when the folder does not exist, is treated like an empty one.
        List<String> articles = DiyUtils.getDirectoryName(folderPath, true);
        if (articles == null || articles.isEmpty()) {
            ToastUtils.tipToast(getApplicationContext(), "当前路径没有文章");
            return;
        }
        // The lambda captures this array, so which indexes the same order the dialog shows.
        String[] items = articles.toArray(new String[0]);
        new AlertDialog.Builder(this).setSingleChoiceItems(items, -1, (dialog, which) -> {
            dialog.dismiss();
            // The trailing slash lets chooseVersion append file names directly.
            chooseVersion(folderPath + items[which] + "/");
        }).show();
    }

    private void chooseVersion(String articlePath) {
        List<String> versions = DiyUtils.getFilesAllName(articlePath, true);
        if (versions == null || versions.isEmpty()) {
            ToastUtils.tipToast(getApplicationContext(), "当前文章没有版本");
            return;
        }
        String[] items = new String[versions.size()];
        for (int i = 0; i < items.length; i++) {
            // Each file name must be digits, then a dot and an extension: 123.txt gives 123, which
            // is formatted as a date. A name without a dot makes substring throw, and non-digits
            // make parseLong throw.
            String millis = versions.get(i).substring(0, versions.get(i).lastIndexOf("."));
            items[i] = DiyUtils.getDateString(Long.parseLong(millis), "yyyy-MM-dd HH:mm:ss");
        }
        // items and versions share their indices, so which picks the file that matches the shown
        // date.
        new AlertDialog.Builder(this).setSingleChoiceItems(items, -1, (dialog, which) -> {
            dialog.dismiss();
            getWindow().getDecorView().setSystemUiVisibility(option);
            byte[] data = DiyUtils.readFileToByteArray(new File(articlePath + versions.get(which)));
            // On a failed read, shownText and the shown text keep the previous version.
            if (data == null) {
                ToastUtils.tipToast(getApplicationContext(), "Failed-读取版本失败");
            } else {
                shownText = new String(data, StandardCharsets.UTF_8);
                back_text.setText(shownText);
            }
        }).show();
    }

    // The colours MainActivity holds: a custom theme's background, else the day or night colour.
    private void diyStyle() {
        back_botLyt.setBackgroundColor(MainActivity.isDiyTheme ? MainActivity.mainBgColor : MainActivity.mainColor);
        getWindow().setStatusBarColor(MainActivity.mainColor);
        getWindow().setNavigationBarColor(MainActivity.mainColor);
        for (Button button : new Button[]{back_history, back_flySave, back_copy}) {
            button.setBackgroundResource(MainActivity.btnStyle);
            button.setTextColor(MainActivity.btnTextColor);
        }
        back_text.setTextColor(MainActivity.mainTextColor);
    }
}
