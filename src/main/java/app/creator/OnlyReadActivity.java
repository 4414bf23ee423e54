/*
 * Drives a single screen that reads, edits, copies and saves plain-text articles kept as .txt
 * files in folders under the app's external Documents/Stacks directory. onCreate makes sure the
 * Stacks, FlySave, History and Creator folders exist, binds the views, styles them through
 * diyStyle and wires every button. The field saveRoute is shared state: the top-left button walks
 * it down into stack folders, and the title button reads it to list and load articles. The save
 * button also reads it to decide where the file goes. Text moves between the read-only TextView
 * and the EditText through articleText when the edit button toggles modes.
 */
package app.creator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.refactor.lib.colordialog.ColorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for reading an article and switching it into an editable view. Its styling comes from
 * static colour and style fields on MainActivity.
 */
public class OnlyReadActivity extends Activity {

    TextView read_articlename;
    private EditText read_edit;
    private TextView read_text;
    private RelativeLayout read_botLyt;
    private Button read_topleft, read_articleedit,
            read_last, read_next, read_copy, read_bookMkdir, read_bookSave;
    /**
     * Current stack folder; it always ends with "/", because it starts as stacksPath and every
     * pick appends a trailing slash. File names are therefore appended directly, with no
     * separator, when loading or saving.
     */
    private String saveRoute;
    private String articleText;

    /**
     * Holds true while the read-only view is showing and is flipped on each press of the edit
     * button.
     */
    private Boolean openMenu = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window paint its own status and navigation bar backgrounds, which diyStyle
        // later colours with MainActivity.mainColor.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 设置状态栏和导航栏显示状态
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // The light status bar flag only exists from API 23, so it is added on those versions
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        // Copy of the flags that the lambdas below can capture; uiFlags itself cannot be captured
        // because it is reassigned above.
        int finalUiFlags = uiFlags;

        // 加载布局
        setContentView(R.layout.onlyread);

        read_botLyt = findViewById(R.id.read_botLyt);

        read_topleft = findViewById(R.id.read_topleft);
        read_articlename = findViewById(R.id.read_articlename);
        read_text = findViewById(R.id.read_text);
        read_articleedit = findViewById(R.id.read_articleedit);

        ScrollView readScroll = findViewById(R.id.read_scroll);
        ScrollView readScrollTwo = findViewById(R.id.read_scrollTwo);

        read_edit = findViewById(R.id.read_edit);

        read_last = findViewById(R.id.read_last);
        read_next = findViewById(R.id.read_next);
        read_copy = findViewById(R.id.read_copy);
        read_bookMkdir = findViewById(R.id.read_bookMkdir);
        read_bookSave = findViewById(R.id.read_bookSave);

        // Must run after every findViewById above, since it sets colours and backgrounds on those
        // views.
        diyStyle();

        // Stack root. Comparing saveRoute against this exact string is how the listeners below
        // tell that no stack has been chosen yet.
        String stacksPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks/";
        File dirFirstFolder = new File(stacksPath);
        if (!dirFirstFolder.exists()){
            // A failed mkdirs only shows a toast; startup goes on and later file operations may
            // then fail on their own.
            if(!dirFirstFolder.mkdirs())tipToast("书堆根目录创建失败!");
        }

        String folderPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/FlySave/";
        dirFirstFolder = new File(folderPath);
        if (!dirFirstFolder.exists()){
            if(!dirFirstFolder.mkdirs())tipToast("FlySave目录创建失败!");
        }

        folderPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/History/";
        dirFirstFolder = new File(folderPath);
        if (!dirFirstFolder.exists()){
            if(!dirFirstFolder.mkdirs())tipToast("History目录创建失败!");
        }

        folderPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Creator/";
        dirFirstFolder = new File(folderPath);
        if (!dirFirstFolder.exists()){
            if(!dirFirstFolder.mkdirs())tipToast("Creator目录创建失败!");
        }

        // Every session starts at the stack root, so a stack must be picked before loading or
        // saving.
        saveRoute = stacksPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Every callback in the interceptor returns false, so the insertion action mode never
            // starts in the editor.
            read_edit.setCustomInsertionActionModeCallback(new ActionModeCallbackInterceptor());
        }

        // Long press is the only way to climb back up, because each short-press pick only
        // descends.
        read_topleft.setOnLongClickListener(v -> {
            saveRoute = stacksPath;
            tipToast("已跳转到书堆根目录");
            return true;
        });

        read_topleft.setOnClickListener(v -> {
            // Lists folders in the current route. requireNonNull throws at once if the helper
            // returns null rather than an empty list.
            List<String> bookStacks = DiyUtils.getDirectoryName(saveRoute, false);
            String[] items = Objects.requireNonNull(bookStacks).toArray(new String[bookStacks.size()]);
            if(items.length == 0){
                tipToast("当前路径没有书堆");
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setSingleChoiceItems(items, -1, (dialog, which) -> {
                    // Restores the flags computed in onCreate once a choice is made.
                    getWindow().getDecorView().setSystemUiVisibility(finalUiFlags);
                    dialog.dismiss();
                    // Descends one level, e.g. root ".../Stacks/" plus pick "Poems" gives
                    // ".../Stacks//Poems/"; picking again goes deeper still.
                    saveRoute = saveRoute + "/" + items[which] + "/";
                    tipToast("Selected : " + items[which]);
                });
                builder.show();
            }
        });

        read_articlename.setOnLongClickListener(v -> {
            // Long press edits the title by hand; the typed text is read back through
            // CommomDialog's static contentTxt field.
            new CommomDialog(OnlyReadActivity.this, R.style.dialog, "标题", new CommomDialog.OnCloseListener() {
                @Override
                public void onClickCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onClickSubmit(Dialog dialog) {
                    String content = CommomDialog.contentTxt.getText().toString();
                    read_articlename.setText(content);
                    dialog.dismiss();
                }
            }).setTitle("填写文章标题").show();
            return true;
        });

        read_articlename.setOnClickListener(v -> {
            // At the stack root, no article list is shown.
            if(saveRoute.equals(stacksPath)){
                tipToast("请选择书堆位置");
            }else {
                List<String> articleName = DiyUtils.getFilesAllName(saveRoute, false);
                String[] items = Objects.requireNonNull(articleName).toArray(new String[articleName.size()]);
                if(items.length == 0){
                    tipToast("当前书堆没有文章");
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setSingleChoiceItems(items, -1, (dialog, which) -> {
                        getWindow().getDecorView().setSystemUiVisibility(finalUiFlags);
                        dialog.dismiss();
                        try {
                            // Loads the chosen file line by line. readLine drops each line ending
                            // and "\n" is appended, so "\r\n" endings become "\n" and the text
                            // always ends in a newline.
                            InputStream inputStream = new FileInputStream(saveRoute + items[which]);
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                            BufferedReader reader = new BufferedReader(inputStreamReader);
                            StringBuilder stringBuilder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line).append("\n");
                            }
                            reader.close();
                            inputStreamReader.close();
                            inputStream.close();
                            read_text.setText(stringBuilder.toString());
                            // The title is the file name without its last extension, e.g.
                            // "a.b.txt" gives "a.b"; a name with no dot stays whole.
                            read_articlename.setText(items[which].replaceAll("\\.[^.]*$", ""));
                        } catch (FileNotFoundException e) {
                            tipToast("The File doesn't not exist.");
                        } catch (IOException e) {
                            tipToast("Failed!");
                        }

                    });
                    builder.show();
                }
            }

        });

        read_articleedit.setOnClickListener(v -> {
            // openMenu true means read mode is showing. articleText carries the text between the
            // read view and the edit view.
            if (openMenu){
                // Entering edit mode: the current text is copied into the editor, the keyboard is
                // raised and the cursor is placed at the end.
                articleText = read_text.getText().toString();
                readScroll.setVisibility(View.GONE);
                readScrollTwo.setVisibility(View.VISIBLE);
                read_edit.setText(articleText);
                read_articleedit.setText("只读");
                editTextDisplay(read_edit);
                read_edit.setSelection(articleText.length());
            }else {
                // Leaving edit mode: the editor text becomes the read text, and the editor is
                // cleared and made unfocusable so the keyboard stays hidden.
                articleText = read_edit.getText().toString();
                read_edit.setText("");
                editTextHide(read_edit);
                readScrollTwo.setVisibility(View.GONE);
                readScroll.setVisibility(View.VISIBLE);
                read_text.setText(articleText);
                read_articleedit.setText("编辑");
            }
            openMenu = !openMenu;
        });

        read_last.setOnClickListener(v -> tipToast("未来可期"));

        read_next.setOnClickListener(v -> tipToast("未来可期"));

        read_copy.setOnClickListener(v -> {
            // Copies whichever view is visible, so text edited but not yet toggled back is still
            // copied.
            if(readScroll.getVisibility() == View.VISIBLE){
                articleText = read_text.getText().toString();
            }else {
                articleText = read_edit.getText().toString();
            }
            // Empty text puts nothing on the clipboard and shows no toast.
            if(articleText.length() > 0){
                copyString(articleText);
                tipToast("Copied!");
            }
        });

        read_bookMkdir.setOnClickListener(v -> new CommomDialog(OnlyReadActivity.this, R.style.dialog, "书堆", new CommomDialog.OnCloseListener() {
            @Override
            public void onClickCancel(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onClickSubmit(Dialog dialog) {
                String content = CommomDialog.contentTxt.getText().toString();
                // The new stack is always made directly under the Stacks root, whatever saveRoute
                // is. An empty name resolves to the root itself, which already exists.
                String mPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks/" + content + "/";
                File dirFirst = new File(mPath);
                // "Success!" shows both when the folder was created and when it already existed;
                // only a failed mkdirs shows "Failed!".
                if (!dirFirst.exists() && !dirFirst.mkdirs()) tipToast("Failed!");
                else tipToast("Success!");
                dialog.dismiss();
            }
        }).setTitle("创建书堆目录").show());

        read_bookSave.setOnClickListener(v -> {
            // Saving is refused while the title still equals this fixed string.
            if(read_articlename.getText().toString().equals("没有人会像我一样")){
                tipToast("请输入文章标题");
            }else if(Objects.equals(saveRoute, stacksPath)){
                tipToast("请选择书堆位置");
            } else {
                File routeFolder = new File(saveRoute);
                if (!routeFolder.exists() && !routeFolder.mkdirs()) {
                    tipToast("Failed!");
                } else {
                    // ".txt" is appended here and removed again on load, so the title "a.b" saves
                    // as "a.b.txt" and loads back as "a.b".
                    String articleName = read_articlename.getText().toString() + ".txt";
                    File articleFile = new File(saveRoute + articleName);
                    // An existing file is only replaced after the positive button is pressed; the
                    // negative button leaves it untouched.
                    if (articleFile.exists()) {
                        ColorDialog dialog = new ColorDialog(this);
                        dialog.setTitle("文章已存在");
                        dialog.setContentText("该操作会覆盖文章内容，请确认或取消");
                        dialog.setColor("#212121");
                        dialog.setPositiveListener("确认", colorDialog -> {
                            getWindow().getDecorView().setSystemUiVisibility(finalUiFlags);
                            colorDialog.dismiss();
                            try {
                                // FileWriter truncates the file when it opens, so the new text
                                // replaces the old content entirely. The text comes from whichever
                                // view is visible.
                                FileWriter fw = new FileWriter(articleFile);
                                fw.flush();
                                if(readScroll.getVisibility() == View.VISIBLE)
                                    fw.write(read_text.getText().toString());
                                else {
                                    fw.write(read_edit.getText().toString());
                                }
                                fw.close();
                                tipToast("Covered!");
                            } catch (Exception e) {
                                tipToast("Overwrite failed!");
                            }
                        }).setNegativeListener("取消", colorDialog -> {
                            getWindow().getDecorView().setSystemUiVisibility(finalUiFlags);
                            colorDialog.dismiss();
                            tipToast("Not Covered");
                        }).show();
                    } else {
                        try {
                            // Same write as the overwrite branch, used when no file of that name
                            // exists yet.
                            FileWriter fw = new FileWriter(articleFile);
                            fw.flush();
                            if(readScroll.getVisibility() == View.VISIBLE)
                                fw.write(read_text.getText().toString());
                            else {
                                fw.write(read_edit.getText().toString());
                            }
                            fw.close();
                            tipToast("Success!");
                        } catch (Exception e) {
                            tipToast("Save failed!");
                        }
                    }
                }
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the same system UI flags as onCreate each time the screen returns to the
        // foreground.
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
        ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            ;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * The keyboard is hidden only while the input method is active, but focusability is always
     * removed, so a tap in read mode cannot reopen it.
     */
    public void editTextHide(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
    }

    private void editTextDisplay(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The keyboard request waits 150 ms on a Timer thread after requestFocus, so that it comes
        // after the focus change.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
            }
        }, 150);
    }

    public void copyString(String string) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", string);
        // When no clipboard service is returned, the copy is skipped without error.
        if (clipboardManager != null){ clipboardManager.setPrimaryClip(clipData); }
    }

    public void tipToast(String text){
        ToastUtils.tipToast(getApplicationContext(), text);
    }

    /**
     * Unless a custom theme is on, writes day or night values into MainActivity's static fields
     * and then applies them; with a custom theme, the fields are used as they stand and only the
     * bottom bar takes mainBgColor.
     */
    public void diyStyle() {
        //白天模式：#FFFFFF；BTN样式：btnsc；BTN文字颜色：Color.parseColor("#000000")；主颜色：Color.parseColor("#FFFFFF")；正文文字颜色：Color.parseColor("#000000")
        //夜间模式：#303030；BTN样式：btnqj；BTN文字颜色：Color.parseColor("#757575")；主颜色：Color.parseColor("#303030")；正文文字颜色：Color.parseColor("#D6D6D6")
        if(!MainActivity.isDiyTheme) {
            if (MainActivity.isDayMode) {
                MainActivity.mainColor = Color.parseColor("#FFFFFF");
                read_botLyt.setBackgroundColor(Color.parseColor("#FFFFFF"));
                MainActivity.btnStyle = R.drawable.btnsc;
                MainActivity.btnTextColor = Color.parseColor("#000000");
                MainActivity.mainTextColor = Color.parseColor("#000000");
                MainActivity.bottomBtnTextColor = Color.parseColor("#424242");
                MainActivity.isWhiteAlert = true;
            } else {
                MainActivity.mainColor = Color.parseColor("#303030");
                read_botLyt.setBackgroundColor(Color.parseColor("#303030"));
                MainActivity.btnStyle = R.drawable.btnqj;
                MainActivity.btnTextColor = Color.parseColor("#757575");
                MainActivity.mainTextColor = Color.parseColor("#D6D6D6");
                MainActivity.bottomBtnTextColor = Color.parseColor("#757575");
                MainActivity.isWhiteAlert = false;
            }
        } else {
            read_botLyt.setBackgroundColor(MainActivity.mainBgColor);
        }

        try {
            // The theme choice follows isWhiteAlert, which the day/night branch above sets; any
            // error from setTheme is ignored.
            if(MainActivity.isWhiteAlert){
                setTheme(R.style.AppTheme);
            }else {
                setTheme(R.style.DarkTheme);
            }
        } catch (Throwable ignored) {
        }

        // Status bar, navigation bar and button styles all read the static fields, so they match
        // whatever the branch above left there.
        getWindow().setStatusBarColor(MainActivity.mainColor);
        getWindow().setNavigationBarColor(MainActivity.mainColor);
        read_topleft.setBackgroundResource(MainActivity.btnStyle);
        read_articlename.setBackgroundResource(MainActivity.btnStyle);
        read_articleedit.setBackgroundResource(MainActivity.btnStyle);
        read_topleft.setTextColor(MainActivity.btnTextColor);
        read_articlename.setTextColor(MainActivity.btnTextColor);
        read_articleedit.setTextColor(MainActivity.btnTextColor);
        read_edit.setTextColor(MainActivity.mainTextColor);
        read_text.setTextColor(MainActivity.mainTextColor);
        read_last.setTextColor(MainActivity.bottomBtnTextColor);
        read_next.setTextColor(MainActivity.bottomBtnTextColor);
        read_copy.setTextColor(MainActivity.bottomBtnTextColor);
        read_bookMkdir.setTextColor(MainActivity.bottomBtnTextColor);
        read_bookSave.setTextColor(MainActivity.bottomBtnTextColor);
    }

    /**
     * Returning false from onCreateActionMode stops the action mode from being created, so no
     * floating menu appears.
     */
    private static class ActionModeCallbackInterceptor implements ActionMode.Callback {
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
