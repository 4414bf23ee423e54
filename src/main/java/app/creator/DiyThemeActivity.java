/*
 * Provides a screen for building a custom theme from five hex color fields, a border style and a
 * dialog color. onCreate sets window flags, styles the views through diyStyle, makes sure the
 * SetUp folder exists and prefills the fields when a custom theme is already active. The create
 * button validates each field in order and stops at the first bad one. It then copies the parsed
 * values into MainActivity's statics, restyles the screen and saves them as JSON to UserTheme.txt,
 * asking before it overwrites an existing file.
 */
package app.creator;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.refactor.lib.colordialog.ColorDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiyThemeActivity extends Activity {

    /**
     * System UI visibility flags built in onCreate, kept so onResume and the overwrite
     * confirmation can apply the same flags again.
     */
    private int option;
    /**
     * Raw field text read on each create click; the five color strings are upper-cased and the two
     * button labels are kept as they are.
     */
    private String colorStatus,colorMainBg,colorMenu,colorText,colorHotKey,
            colorBianKuang,colorAlert;

    /**
     * Normalized color strings, starting with '#' once validated, which go into the saved JSON.
     */
    private String mainColorStr,
            mainBgColorStr,
            btnTextColorStr,
            mainTextColorStr,
            bottomBtnTextColorStr;
    /**
     * Parsed values shared statically and copied into MainActivity only after every check passes.
     */
    public static int mainColor,
            mainBgColor,
            btnTextColor,
            mainTextColor,
            bottomBtnTextColor,
            btnStyle;

    /**
     * True for the 明 dialog label, false for 暗.
     */
    public static boolean isWhiteAlert;

    private RelativeLayout diy_botLyt;
    private EditText diy_colorStatus,diy_colorMainBg,diy_colorMenu,diy_colorText,
            diy_colorHotKey;
    private Button diy_colorBianKuang,diy_colorAlert,diy_btnClean,diy_btnCreate;
    /**
     * JSON text of the last create click, held in a field so the overwrite dialog's listener can
     * read it after the click handler has returned.
     */
    private String themeStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Applied before super.onCreate so the dark style is in place when the layout is
            // inflated; any failure is ignored and the default theme stays.
            setTheme(R.style.DarkTheme);
        } catch (Throwable tr) {
            //skip
        }
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23, so older devices get just the
        // stable-layout and low-profile flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        option=getWindow().getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else option = getWindow().getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().getDecorView().setSystemUiVisibility(option);
        setContentView(R.layout.diytheme);
        getWindow().setBackgroundDrawable(null);//使背景图显示一次

        diy_botLyt = findViewById(R.id.diy_botLyt);
        diy_colorStatus = findViewById(R.id.diy_colorStatus);
        diy_colorMainBg = findViewById(R.id.diy_colorMainBg);
        diy_colorMenu = findViewById(R.id.diy_colorMenu);
        diy_colorText = findViewById(R.id.diy_colorText);
        diy_colorHotKey = findViewById(R.id.diy_colorHotKey);
        diy_colorBianKuang = findViewById(R.id.diy_colorBianKuang);
        diy_colorAlert = findViewById(R.id.diy_colorAlert);
        diy_btnClean = findViewById(R.id.diy_btnClean);
        diy_btnCreate = findViewById(R.id.diy_btnCreate);

        // Must run after the view lookups above, since it styles each of those views.
        diyStyle();//背景及风格设置

        // 生成路径
        String setUpPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/SetUp/";
        // The path ends in a slash so the save step appends UserTheme.txt directly; the create
        // listener captures this string.
        File setUpFolder = new File(setUpPath);
        //如果文件夹不存在,则创建SetUp文件夹
        if (!setUpFolder.exists() && !setUpFolder.mkdirs()) {
            // A failed mkdirs only shows a toast; setup continues and the save step checks the
            // folder again.
            ToastUtils.tipToast(getApplicationContext(), "配置项目录创建失败!");
        }

        // When a custom theme is active, the border and dialog buttons receive MainActivity's
        // stored strings, which the create check accepts only if they are one of the
        // single-character labels.
        if (MainActivity.isDiyTheme) {
            diy_colorStatus.setText(MainActivity.mainColorStr);
            diy_colorMainBg.setText(MainActivity.mainBgColorStr);
            diy_colorMenu.setText(MainActivity.btnTextColorStr);
            diy_colorText.setText(MainActivity.mainTextColorStr);
            diy_colorHotKey.setText(MainActivity.bottomBtnTextColorStr);
            diy_colorBianKuang.setText(MainActivity.btnStyleStr);
            diy_colorAlert.setText(MainActivity.themeColorStr);
        }

        final String[] itemArr = {"明亮边框", "暗色边框", "透明边框"};
        diy_colorBianKuang.setOnClickListener(view -> {
            AlertDialog.Builder listDialog = new AlertDialog.Builder(DiyThemeActivity.this);
            // -1 leaves no item checked; index 0 sets 明, 1 sets 暗, and any other index, here only
            // 2, sets 无, the labels the create check expects.
            listDialog.setSingleChoiceItems(itemArr, -1,
                    (dialog, which) -> {
                        if (which == 0) {
                            diy_colorBianKuang.setText("明");
                        }else if (which == 1) {
                            diy_colorBianKuang.setText("暗");
                        }else diy_colorBianKuang.setText("无");
                        dialog.dismiss();
                    });
            listDialog.show();
        });

        diy_colorAlert.setOnClickListener(v -> {
            ColorDialog dialog = new ColorDialog(DiyThemeActivity.this);
            dialog.setTitle("列表对话框");
            dialog.setContentText("请选择列表对话框的颜色");
            dialog.setColor("#212121");
            // White maps to the 明 label and black to 暗, the only two values the create check
            // accepts for the dialog field.
            dialog.setPositiveListener("白色", dialog1 -> {
                diy_colorAlert.setText("明");
                dialog1.dismiss();
            }).setNegativeListener("黑色", dialog1 -> {
                diy_colorAlert.setText("暗");
                dialog1.dismiss();
            }).show();

        });

        // The two choice buttons are reset to placeholder labels rather than emptied; each label
        // is two characters long, so it passes the empty check but fails the single-label checks
        // until a choice is made.
        diy_btnClean.setOnClickListener(view -> {
            diy_colorStatus.setText("");
            diy_colorMainBg.setText("");
            diy_colorMenu.setText("");
            diy_colorText.setText("");
            diy_colorHotKey.setText("");
            diy_colorBianKuang.setText("边框");
            diy_colorAlert.setText("弹框");
        });

        diy_btnCreate.setOnClickListener(view -> {
            // Color input is upper-cased, so 'ff0000' is validated and saved as 'FF0000'.
            colorStatus = diy_colorStatus.getText().toString().toUpperCase();
            colorMainBg = diy_colorMainBg.getText().toString().toUpperCase();
            colorMenu = diy_colorMenu.getText().toString().toUpperCase();
            colorText = diy_colorText.getText().toString().toUpperCase();
            colorHotKey = diy_colorHotKey.getText().toString().toUpperCase();
            colorBianKuang = diy_colorBianKuang.getText().toString();
            colorAlert = diy_colorAlert.getText().toString();

            // Any empty field stops the save before any value is parsed.
            if (colorStatus.length()<=0 || colorMainBg.length()<=0 || colorMenu.length()<=0 || colorText.length()<=0 ||
                    colorHotKey.length()<=0 || colorBianKuang.length()<=0 || colorAlert.length()<=0 ) {
                ToastUtils.tipToast(getApplicationContext(),"设置项参数不得为空");
            }else {

                // Each color accepts input that ColorUtils.isHexColor approves unchanged, or
                // exactly six characters passing isHexNum with '#' prepended, so 'FF0000' becomes
                // '#FF0000'. The first failing field shows its own toast and returns, leaving
                // earlier statics of this class already updated while MainActivity stays
                // untouched.
                if (ColorUtils.isHexColor(colorStatus)) {
                    mainColor = Color.parseColor(colorStatus);
                    mainColorStr = colorStatus;
                }else if (colorStatus.length() == 6 && ColorUtils.isHexNum(colorStatus)) {
                    mainColor = Color.parseColor("#" +colorStatus);
                    mainColorStr = "#" +colorStatus;
                }else {
                    ToastUtils.tipToast(getApplicationContext(),"请检查状态栏参数");
                    return;
                }

                if (ColorUtils.isHexColor(colorMainBg)) {
                    mainBgColor = Color.parseColor(colorMainBg);
                    mainBgColorStr = colorMainBg;
                }else if (colorMainBg.length() == 6 && ColorUtils.isHexNum(colorMainBg)) {
                    mainBgColor = Color.parseColor("#" +colorMainBg);
                    mainBgColorStr = "#" +colorMainBg;
                }else {
                    ToastUtils.tipToast(getApplicationContext(),"请检查背景参数");
                    return;
                }

                if (ColorUtils.isHexColor(colorMenu)) {
                    btnTextColor = Color.parseColor(colorMenu);
                    btnTextColorStr = colorMenu;
                }else if (colorMenu.length() == 6 && ColorUtils.isHexNum(colorMenu)) {
                    btnTextColor = Color.parseColor("#" +colorMenu);
                    btnTextColorStr = "#" +colorMenu;
                }else {
                    ToastUtils.tipToast(getApplicationContext(),"请检查菜单参数");
                    return;
                }

                if (ColorUtils.isHexColor(colorText)) {
                    mainTextColor = Color.parseColor(colorText);
                    mainTextColorStr = colorText;
                }else if (colorText.length() == 6 && ColorUtils.isHexNum(colorText)) {
                    mainTextColor = Color.parseColor("#" +colorText);
                    mainTextColorStr = "#" +colorText;
                }else {
                    ToastUtils.tipToast(getApplicationContext(),"请检查正文参数");
                    return;
                }

                // The hot key color becomes bottomBtnTextColor, which diyStyle uses for hints and
                // for the choice and action buttons' text.
                if (ColorUtils.isHexColor(colorHotKey)) {
                    bottomBtnTextColor = Color.parseColor(colorHotKey);
                    bottomBtnTextColorStr = colorHotKey;
                }else if (colorHotKey.length() == 6 && ColorUtils.isHexNum(colorHotKey)) {
                    bottomBtnTextColor = Color.parseColor("#" +colorHotKey);
                    bottomBtnTextColorStr = "#" +colorHotKey;
                }else {
                    ToastUtils.tipToast(getApplicationContext(),"请检查热键参数");
                    return;
                }

                // Maps the label to a drawable resource id, so btnStyle holds a resource id and not
                // a color.
                if (colorBianKuang.length() != 1 || (!colorBianKuang.equals("明") && 
                        !colorBianKuang.equals("暗") && !colorBianKuang.equals("无"))) {
                    ToastUtils.tipToast(getApplicationContext(),"请检查边框参数");
                    return;
                }else {
                    // 明 selects btnsc and 暗 selects btnqj, the same drawables diyStyle uses as day
                    // and night defaults; 无 selects btntm.
                    if (colorBianKuang.equals("明")) {
                        btnStyle = R.drawable.btnsc;
                    }else if (colorBianKuang.equals("暗")) {
                        btnStyle = R.drawable.btnqj;
                    }else btnStyle = R.drawable.btntm;
                }

                if (colorAlert.length() !=1 || (!colorAlert.equals("明") && !colorAlert.equals("暗"))) {
                    ToastUtils.tipToast(getApplicationContext(),"请检查弹框参数");
                    return;
                }else {
                    // 明 gives a white dialog theme, 暗 a dark one.
                    isWhiteAlert = !colorAlert.equals("暗");
                }

                // MainActivity is changed only here, after every check has passed; setting
                // isDiyTheme makes diyStyle skip its defaults from now on.
                MainActivity.isDiyTheme = true;
                MainActivity.mainColor = mainColor;
                MainActivity.mainBgColor = mainBgColor;
                MainActivity.btnTextColor = btnTextColor;
                MainActivity.mainTextColor = mainTextColor;
                MainActivity.bottomBtnTextColor = bottomBtnTextColor;
                MainActivity.btnStyle = btnStyle;
                MainActivity.isWhiteAlert = isWhiteAlert;

                // Restyles this screen at once with the new values, including the bottom layout in
                // mainBgColor.
                diyStyle();

                // Builds {"theme":[{...}]} with one object, e.g. mainColor "#FF0000", btnStyle
                // "明", themeColor "暗"; border and dialog are saved as their labels, not as the
                // drawable id or the boolean.
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjects = new JSONObject();
                try {
                    jsonObject.put("mainColor",mainColorStr);
                    jsonObject.put("mainBgColor",mainBgColorStr);
                    jsonObject.put("btnTextColor",btnTextColorStr);
                    jsonObject.put("mainTextColor",mainTextColorStr);
                    jsonObject.put("bottomBtnTextColor",bottomBtnTextColorStr);
                    jsonObject.put("btnStyle",colorBianKuang);
                    jsonObject.put("themeColor",colorAlert);
                    jsonArray.put(jsonObject);
                    jsonObjects.put("theme",jsonArray);
                    themeStr = jsonObjects.toString();
                    // Checked again because the folder creation in onCreate may have failed.
                    File setUpDir = new File(setUpPath);
                    if (!setUpDir.exists() && !setUpDir.mkdirs()) {
                        ToastUtils.tipToast(getApplicationContext(),"Failed!");
                    }else {
                        File file = new File(setUpPath +"UserTheme.txt");
                        // An existing file is overwritten only after confirmation; cancel leaves
                        // it untouched. The lambda reads themeStr from the field.
                        if (file.exists()) {
                            final ColorDialog dialog = new ColorDialog(DiyThemeActivity.this);
                            dialog.setTitle("文件已存在");
                            dialog.setContentText("该操作会覆盖主题文件，请确认或取消");
                            dialog.setColor("#212121");
                            dialog.setPositiveListener("确认", dialog1 -> {
                                // Re-applies the saved system UI flags before writing.
                                getWindow().getDecorView().setSystemUiVisibility(option);
                                dialog1.dismiss();
                                // writeTxtFile reports success as a boolean; on success the toast
                                // asks for an app restart.
                                if (DiyUtils.writeTxtFile(file, themeStr)) {
                                    ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "Overwrite failed!");
                                }
                            }).setNegativeListener("取消", dialog1 -> {
                                dialog1.dismiss();
                                ToastUtils.tipToast(getApplicationContext(), "Not Covered");
                            }).show();
                        }else {
                            if (DiyUtils.writeTxtFile(file, themeStr)) {
                                ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                            } else {
                                ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches failures while building the JSON or writing synchronously; errors
                    // inside the dialog listeners happen later and are not caught here.
                    ToastUtils.tipToast(getApplicationContext(), "保存配置文件失败");
                }

            }

        });

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Applies the flags computed in onCreate again each time the screen returns to the
        // foreground.
        getWindow().getDecorView().setSystemUiVisibility(option);
    }
    
    /**
     * Styles every control from MainActivity's statics. Without a custom theme it first overwrites
     * those statics with day or night defaults chosen by isDayMode, so calling it changes
     * MainActivity's values as well.
     */
    private void diyStyle() {
        if (!MainActivity.isDiyTheme) {
            if (MainActivity.isDayMode) {
                MainActivity.mainColor = Color.parseColor("#FFFFFF");
                diy_botLyt.setBackgroundColor(Color.parseColor("#FFFFFF"));
                MainActivity.btnStyle = R.drawable.btnsc;
                MainActivity.btnTextColor = Color.parseColor("#000000");
                MainActivity.mainTextColor = Color.parseColor("#000000");
                MainActivity.bottomBtnTextColor = Color.parseColor("#424242");
                MainActivity.isWhiteAlert = true;
            }
            else{
                MainActivity.mainColor = Color.parseColor("#303030");
                diy_botLyt.setBackgroundColor(Color.parseColor("#303030"));
                MainActivity.btnStyle = R.drawable.btnqj;
                MainActivity.btnTextColor = Color.parseColor("#757575");
                MainActivity.mainTextColor = Color.parseColor("#D6D6D6");
                MainActivity.bottomBtnTextColor = Color.parseColor("#757575");
                MainActivity.isWhiteAlert = false;
            }
        }else diy_botLyt.setBackgroundColor(MainActivity.mainBgColor);

        // Chooses the white or dark style from isWhiteAlert; a failure to apply it is ignored.
        if (MainActivity.isWhiteAlert) {
            try {
                setTheme(R.style.WhiteTheme);
            }catch (Throwable tr) {
                //skip
            }
        }
        else {
            try {
                setTheme(R.style.DarkTheme);
            }catch (Throwable tr) {
                //skip
            }
        }

        // Status and navigation bars both take mainColor.
        getWindow().setStatusBarColor(MainActivity.mainColor);
        getWindow().setNavigationBarColor(MainActivity.mainColor);

        // The same background drawable is applied to all nine controls.
        diy_colorStatus.setBackgroundResource(MainActivity.btnStyle);
        diy_colorMainBg.setBackgroundResource(MainActivity.btnStyle);
        diy_colorMenu.setBackgroundResource(MainActivity.btnStyle);
        diy_colorText.setBackgroundResource(MainActivity.btnStyle);
        diy_colorHotKey.setBackgroundResource(MainActivity.btnStyle);
        diy_colorBianKuang.setBackgroundResource(MainActivity.btnStyle);
        diy_colorAlert.setBackgroundResource(MainActivity.btnStyle);
        diy_btnClean.setBackgroundResource(MainActivity.btnStyle);
        diy_btnCreate.setBackgroundResource(MainActivity.btnStyle);

        // Hints on the five color fields use bottomBtnTextColor; their typed text uses
        // btnTextColor, while the choice and action buttons use bottomBtnTextColor.
        diy_colorStatus.setHintTextColor(MainActivity.bottomBtnTextColor);
        diy_colorMainBg.setHintTextColor(MainActivity.bottomBtnTextColor);
        diy_colorMenu.setHintTextColor(MainActivity.bottomBtnTextColor);
        diy_colorText.setHintTextColor(MainActivity.bottomBtnTextColor);
        diy_colorHotKey.setHintTextColor(MainActivity.bottomBtnTextColor);

        diy_colorStatus.setTextColor(MainActivity.btnTextColor);
        diy_colorMainBg.setTextColor(MainActivity.btnTextColor);
        diy_colorMenu.setTextColor(MainActivity.btnTextColor);
        diy_colorText.setTextColor(MainActivity.btnTextColor);
        diy_colorHotKey.setTextColor(MainActivity.btnTextColor);
        diy_colorBianKuang.setTextColor(MainActivity.bottomBtnTextColor);
        diy_colorAlert.setTextColor(MainActivity.bottomBtnTextColor);
        diy_btnClean.setTextColor(MainActivity.bottomBtnTextColor);
        diy_btnCreate.setTextColor(MainActivity.bottomBtnTextColor);
    }

}
