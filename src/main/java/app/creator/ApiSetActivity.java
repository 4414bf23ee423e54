/*
 * Lets the user enter the backup API's address and salt, checks them, and writes them as JSON
 * through DiyUtils.writeTxtFile, asking before it replaces a file that is already there. On start
 * it reads any saved file and, when both values are non-empty, replaces the fields' text with
 * placeholders. The save button builds the JSON into apiStr before save runs, and save writes that
 * string, so apiStr must be set first. The window's system UI flags are kept in option and set
 * again on resume and after confirming an overwrite.
 */
package app.creator;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.refactor.lib.colordialog.ColorDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the backup API's address and salt as {"api":[{"ApiUrl":..,"UserSalt":..}]} in
 * SetUp/BackUpApi.txt, the file AllSetActivity's API upload reads.
 */
public class ApiSetActivity extends Activity {
    /**
     * The views are looked up once in onCreate and styled by diyStyle; apiStr holds the JSON that
     * the next save writes.
     */
    private EditText api_url, api_salt;
    private Button api_save;
    private LinearLayout api_botLyt;
    private String apiStr;
    private int option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any Throwable from setTheme is swallowed, so the activity keeps its default theme and
        // still starts.
        try {
            setTheme(MainActivity.isWhiteAlert ? R.style.WhiteTheme : R.style.DarkTheme);
        } catch (Throwable ignored) {
        }
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // option is the current flags plus layout-stable and low-profile, stored so that onResume
        // and the confirm listener can set the same value again.
        option = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().getDecorView().setSystemUiVisibility(option);
        setContentView(R.layout.apiset);
        api_botLyt = findViewById(R.id.api_botLyt);
        api_url = findViewById(R.id.api_url);
        api_salt = findViewById(R.id.api_salt);
        api_save = findViewById(R.id.api_save);
        diyStyle();

        String setUpPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/SetUp/";
        File api = new File(setUpPath + "BackUpApi.txt");
        // Posted to the decor view, so reading and parsing the file runs after onCreate has
        // returned rather than inside it.
        getWindow().getDecorView().post(() -> {
            if (api.exists()) {
                byte[] data = DiyUtils.readFileToByteArray(api);
                try {
                    // Only the first entry of the api array is read. getString throws
                    // JSONException for a missing key, and a null from readFileToByteArray makes
                    // new String throw NullPointerException; both end in the parse-failure toast.
                    JSONObject item = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("api").getJSONObject(0);
                    if (item.getString("ApiUrl").length() > 0 && item.getString("UserSalt").length() > 0) {
                        showConfigured();
                    }
                } catch (JSONException | NullPointerException e) {
                    ToastUtils.tipToast(getApplicationContext(), "解析接口配置失败！");
                }
            }
        });

        api_save.setOnClickListener(v -> {
            String uploadUrl = api_url.getText().toString();
            String userSalt = api_salt.getText().toString();
            // Both fields must be non-empty and the address must begin with http, so https also
            // passes; anything else only shows the configure toast.
            if (uploadUrl.length() > 0 && userSalt.length() > 0 && uploadUrl.startsWith("http")) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("ApiUrl", uploadUrl);
                    item.put("UserSalt", userSalt);
                    // Serialised once into the field that save writes, because save may run later
                    // from the dialog's listener and does not rebuild the JSON.
                    apiStr = new JSONObject().put("api", new JSONArray().put(item)).toString();
                } catch (JSONException e) {
                    ToastUtils.tipToast(getApplicationContext(), "保存配置文件失败");
                    return;
                }
                // An existing file is replaced only after the dialog's confirm; cancel leaves the
                // file and shows Not Covered.
                if (api.exists()) {
                    ColorDialog dialog = new ColorDialog(ApiSetActivity.this);
                    dialog.setTitle("文件已存在");
                    dialog.setContentText("该操作会覆盖接口文件，请确认或取消");
                    dialog.setColor("#212121");
                    dialog.setPositiveListener("确认", dialog1 -> {
                        // The stored flags are set again before the dialog closes and the file is
                        // written.
                        getWindow().getDecorView().setSystemUiVisibility(option);
                        dialog1.dismiss();
                        save(api, "Covered!", "Overwrite failed!");
                    }).setNegativeListener("取消", dialog12 -> {
                        dialog12.dismiss();
                        ToastUtils.tipToast(getApplicationContext(), "Not Covered");
                    }).show();
                } else {
                    save(api, "Success!", "Save failed!");
                }
            } else {
                ToastUtils.tipToast(getApplicationContext(), "请配置接口参数");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(option);
    }

    private void save(File api, String success, String failure) {
        // writeTxtFile creates missing parent folders; only a successful write switches the fields
        // to their placeholders.
        if (DiyUtils.writeTxtFile(api, apiStr)) {
            ToastUtils.tipToast(getApplicationContext(), success);
            showConfigured();
        } else {
            ToastUtils.tipToast(getApplicationContext(), failure);
        }
    }

    private void showConfigured() {
        // The real address and salt are not shown again. These placeholder texts do not start with
        // http, so pressing save again fails until new values are typed.
        api_url.setText("已配置接口地址");
        api_salt.setText("配置盐值完毕");
    }

    // The colours MainActivity holds: a custom theme's background, else the day or night colour.
    private void diyStyle() {
        api_botLyt.setBackgroundColor(MainActivity.isDiyTheme ? MainActivity.mainBgColor : MainActivity.mainColor);
        getWindow().setStatusBarColor(MainActivity.mainColor);
        getWindow().setNavigationBarColor(MainActivity.mainColor);
        for (EditText field : new EditText[]{api_url, api_salt}) {
            field.setBackgroundResource(MainActivity.btnStyle);
            field.setHintTextColor(MainActivity.bottomBtnTextColor);
            field.setTextColor(MainActivity.btnTextColor);
        }
        api_save.setBackgroundResource(MainActivity.btnStyle);
        api_save.setTextColor(MainActivity.bottomBtnTextColor);
    }
}
