/*
 * Lets the user enter a WebDAV address, user name and key, keeps them in the uploadUrl, userName
 * and userKey fields, and uploads a local zip archive with them. The posted startup task fills
 * those fields by parsing the saved JSON file; the save button fills them from the edit boxes and
 * also writes that file. Upload proceeds only once all three are non-empty and the address starts
 * with "http". It runs on a new thread and sends its outcome as a "content" string to a
 * main-looper Handler, which posts a notification on the "chat" channel created at startup.
 */
package app.creator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import cn.refactor.lib.colordialog.ColorDialog;

import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves WebDAV address and credentials as JSON in SetUp/WebDAV.txt under the app's private files
 * folder, out of other apps' reach. Uploads Documents/Stacks.zip to the server under
 * Creator/CreatorStacks/ with a timestamped name.
 */
@SuppressLint("NonConstantResourceId")
public class WebDavActivity extends Activity {

    /**
     * Rebuilt on each upload click from the app's external Documents folder, then read by the
     * upload thread.
     */
    private File zipFile;
    /**
     * apiStr holds the JSON text built by the save button and is read later by the overwrite
     * dialog's listener. The other three stay null until a saved file is loaded or the save button
     * runs.
     */
    private String apiStr,uploadUrl,userName,userKey;
    /**
     * True only when the saved file was found and its first "WebDAV" entry parsed; it decides
     * whether the edit boxes show status phrases.
     */
    private boolean haveApiFile;
    private Button web_saveFile,web_uploadFile;
    private EditText web_backUrl,web_userName,web_userKey;
    private LinearLayout web_botLyt;
    /**
     * Separator between a notification's title and its text inside the message string; the handler
     * splits on it.
     */
    private final String endanswer = "[Answer]";//标识结束
    /**
     * System UI visibility flags computed once in onCreate and reapplied in onResume and when the
     * overwrite dialog is confirmed.
     */
    private int option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!MainActivity.isDiyTheme){
            try {
                if (MainActivity.isDayMode){
                    setTheme(R.style.WhiteTheme);
                } else{
                    setTheme(R.style.DarkTheme);
                }
            } catch (Throwable ignored) {}
        }
        super.onCreate(savedInstanceState);

        /*沉浸状态栏*/
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older versions get the
            // same flags without it. The current flags are extended, not replaced.
            option = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }else{
            option = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(option);

        setContentView(R.layout.webdav);
        /*背景渐变优化*/
        getWindow().setBackgroundDrawable(null);

        web_botLyt = findViewById(R.id.web_botLyt);
        web_backUrl = findViewById(R.id.web_backUrl);
        web_userName = findViewById(R.id.web_userName);
        web_userKey = findViewById(R.id.web_userKey);
        web_saveFile = findViewById(R.id.web_saveFile);
        web_uploadFile = findViewById(R.id.web_uploadFile);
        // diyStyle must run after the findViewById calls above because it sets backgrounds and
        // colors on those views.
        diyStyle();

        // The trailing slash lets file names be appended directly, as in setUpPath + "WebDAV.txt".
        String setUpPath = getFilesDir()+"/SetUp/";
        // A failed mkdirs only shows a toast and onCreate continues; the load and save paths each
        // try creating the directory again.
        File setUpDir = new File(setUpPath);
        if (!setUpDir.exists()) {
            if(!setUpDir.mkdirs()){
                ToastUtils.tipToast(getApplicationContext(), "配置项目录创建失败!");
            }
        }

        // Posting to the decor view defers the file read and channel setup to a later main-thread
        // pass, after the view is attached, instead of running them inside onCreate.
        getWindow().getDecorView().post(() -> {
            /*读取已保存的接口配置*/
            File baseDir = new File(setUpPath);
            // True when the directory already exists or mkdirs succeeds; otherwise loading is
            // skipped and haveApiFile stays false.
            if (baseDir.exists() || (!baseDir.exists() && baseDir.mkdirs())) {
                InputStream is;
                InputStreamReader isr;
                File api = new File(setUpPath+"WebDAV.txt");
                if(api.exists()){
                    try {
                        is = new FileInputStream(api);
                        isr = new InputStreamReader(is);
                        BufferedReader reader = new BufferedReader(isr);
                        StringBuilder builder = new StringBuilder();
                        String line;
                        // readLine strips line endings, so each line is joined back with "\n".
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }
                        reader.close();
                        isr.close();
                        is.close();
                        // Removes the "\n" appended after the last line, e.g. "{...}\n" becomes
                        // "{...}"; an empty file gives "", which fails to parse below.
                        String result = builder.toString().substring(0,Math.max(0,builder.toString().length()-1));
                        try {
                            JSONObject rootObject = new JSONObject(result);
                            // Expects {"WebDAV":[{"ApiUrl":…,"UserName":…,"UserKey":…}]}, the
                            // shape the save button writes. Only the first array element is read;
                            // an empty array or a missing key throws JSONException and sets
                            // haveApiFile to false.
                            JSONArray assetsArray = rootObject.getJSONArray("WebDAV");

                            JSONObject assetsObject = assetsArray.getJSONObject(0);
                            uploadUrl = assetsObject.getString("ApiUrl");
                            userName = assetsObject.getString("UserName");
                            userKey = assetsObject.getString("UserKey");
                            haveApiFile = true;
                        } catch (JSONException e) {
                            ToastUtils.tipToast(getApplicationContext(), "解析接口配置失败！");
                            haveApiFile = false;
                        }
                    } catch (FileNotFoundException e) {
                        ToastUtils.tipToast(getApplicationContext(), "The File doesn't found.");
                        haveApiFile = false;
                    } catch (IOException e) {
                        ToastUtils.tipToast(getApplicationContext(), "Failed-读取接口文件失败");
                        haveApiFile = false;
                    }
                }else {
                    haveApiFile = false;
                }
            } else {
                haveApiFile = false;
            }
            if (haveApiFile) {
                // The boxes show fixed status phrases rather than the stored address, name or key;
                // those stay only in the fields used by upload.
                web_backUrl.setText("已配置接口地址");
                web_userName.setText("成功获取用户名");
                web_userKey.setText("配置授权码完毕");
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // On API 26+ both channels are created here, before any upload can post to "chat",
                // which gets high importance.
                createNotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_HIGH);
                createNotificationChannel("subscribe", "订阅消息", NotificationManager.IMPORTANCE_DEFAULT);
            }
        });

        web_saveFile.setOnClickListener(v->{
            uploadUrl = web_backUrl.getText().toString();
            userName = web_userName.getText().toString();
            userKey = web_userKey.getText().toString();
            if (uploadUrl.length()>0&&userName.length()>0&&userKey.length()>0)
            {
                if (uploadUrl.startsWith("http") || uploadUrl.equals("坚果云")) {
                    if (uploadUrl.equals("坚果云")) {
                        uploadUrl = "https://dav.jianguoyun.com/dav/";
                    }
                    // Folder names are appended to the address, so it has to end in "/".
                    if (!uploadUrl.endsWith("/")) {
                        uploadUrl += "/";
                    }
                    /*保存到项目目录*/
                    JSONArray assetsArray = new JSONArray();
                    JSONObject assetsObject = new JSONObject();
                    JSONObject rootObject = new JSONObject();
                    try {
                        assetsObject.put("ApiUrl", uploadUrl);
                        assetsObject.put("UserName", userName);
                        assetsObject.put("UserKey", userKey);
                        assetsArray.put(assetsObject);
                        rootObject.put("WebDAV", assetsArray);
                        apiStr = rootObject.toString();
                        File baseDir = new File(setUpPath);
                        if (baseDir.exists() || (!baseDir.exists() && baseDir.mkdirs())) {
                            File api = new File(setUpPath + "WebDAV.txt");
                            // An existing file is overwritten only after the user confirms; the
                            // listener writes apiStr, set just above. A new file is written at
                            // once.
                            if (api.exists()) {
                                ColorDialog dialog = new ColorDialog(WebDavActivity.this);
                                dialog.setTitle("文件已存在");
                                dialog.setContentText("该操作会覆盖接口文件，请确认或取消");
                                dialog.setColor("#212121");
                                dialog.setPositiveListener("确认", dialog1 -> {
                                    // Reapplies the saved system UI flags before the dialog
                                    // closes.
                                    getWindow().getDecorView().setSystemUiVisibility(option);
                                    dialog1.dismiss();
                                    if(DiyUtils.writeTxtFile(api, apiStr)){
                                        ToastUtils.tipToast(getApplicationContext(), "Covered!");
                                        web_backUrl.setText("已配置接口地址");
                                        web_userName.setText("成功获取用户名");
                                        web_userKey.setText("配置授权码完毕");
                                    }else{
                                        ToastUtils.tipToast(getApplicationContext(), "Overwrite failed!");
                                    }
                                }).setNegativeListener("取消", dialog12 -> {
                                    dialog12.dismiss();
                                    ToastUtils.tipToast(getApplicationContext(), "Not Covered");
                                }).show();
                            }else {
                                if(DiyUtils.writeTxtFile(api, apiStr)){
                                    ToastUtils.tipToast(getApplicationContext(), "Success!");
                                    web_backUrl.setText("已配置接口地址");
                                    web_userName.setText("成功获取用户名");
                                    web_userKey.setText("配置授权码完毕");
                                }else{
                                    ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                                }
                            }
                        } else {
                            ToastUtils.tipToast(getApplicationContext(), "Failed!");
                        }
                    } catch (Exception e) {
                        ToastUtils.tipToast(getApplicationContext(), "保存配置文件失败");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "请正确配置WebDAV");
                }
            }else {
                ToastUtils.tipToast(getApplicationContext(), "请正确配置WebDAV");
            }
        });

        web_uploadFile.setOnClickListener(v->{
            // The archive must already exist in the app's external Documents folder. This button
            // only uploads it and asks for a backup first when it is absent.
            String zip = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks.zip";
            zipFile = new File(zip);
            // The null checks are needed because the fields stay null until a saved file is loaded
            // or the save button is pressed.
            if (uploadUrl != null && userName != null && userKey != null
                    && uploadUrl.length()>0&&userName.length()>0&&userKey.length()>0&&uploadUrl.startsWith("http"))
            {
                if(!zipFile.exists()){
                    ToastUtils.tipToast(getApplicationContext(), "请先备份归档目录");
                } else {
                    // Bound to the main looper, so the notification is built on the UI thread from
                    // messages sent by the upload thread.
                    Handler mHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            super.handleMessage(msg);
                            // Splits the message on endanswer. For "A\n[Answer]\nB", the title is
                            // "A\n" (everything before the marker) and the content is "B", because
                            // the +1 skips the newline after the marker.
                            String msgAuto = Objects.requireNonNull(msg.getData().get("content")).toString();
                            String title = msgAuto.substring(0, msgAuto.indexOf(endanswer));
                            String content = msgAuto.substring(msgAuto.indexOf(endanswer) + endanswer.length() + 1);
                            NotificationManager notificationManager = (NotificationManager) WebDavActivity.this.getSystemService(NOTIFICATION_SERVICE);
                            Notification notification = new NotificationCompat.Builder(WebDavActivity.this, "chat")
                                    .setContentTitle(title)
                                    .setContentText(content)
                                    .setWhen(System.currentTimeMillis())
                                    .setSmallIcon(R.drawable.notification)
                                    .setColor(Color.parseColor("#282828"))
                                    .setAutoCancel(true)
                                    .build();
                            // The fixed id 1 makes each new result replace the previous
                            // notification instead of stacking.
                            notificationManager.notify(1, notification);
                        }
                    };
                    new Thread(() -> {
                        String answer;
                        // Seconds since the epoch, cast to int, go into the file name. Each upload
                        // gets a new name unless two happen in the same second, in which case they
                        // target the same path.
                        String now = Integer.toString((int) (System.currentTimeMillis() / 1000));
                        Sardine sardine = new OkHttpSardine();
                        sardine.setCredentials(userName, userKey);
                        // The whole archive is passed to put as one byte array.
                        byte[] dataBuffer = DiyUtils.readFileToByteArray(zipFile);
                        try {
                            // Parents are created first ("Creator/" before
                            // "Creator/CreatorStacks/") because WebDAV only creates a collection
                            // inside an existing one.
                            if (!sardine.exists(uploadUrl + "Creator/")) {
                                sardine.createDirectory(uploadUrl + "Creator/");
                            }
                            if (!sardine.exists(uploadUrl + "Creator/CreatorStacks/")) {
                                sardine.createDirectory(uploadUrl + "Creator/CreatorStacks/");
                            }
                            // The full path is uploadUrl +
                            // "Creator/CreatorStacks/Stacks-<seconds>.zip"; the save button always
                            // leaves uploadUrl ending in "/".
                            sardine.put(uploadUrl + "Creator/CreatorStacks/Stacks-" + now + ".zip", dataBuffer);
                            answer = "这位同学，WebDAV备份已完成" + "\n" + endanswer + "\n" + "Creator有你更精彩！";
                            Bundle bundle = new Bundle();
                            bundle.putString("content", answer);
                            Message msg = new Message();
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        } catch (IOException | IllegalArgumentException e) {
                            answer = "这位同学，WebDAV连接失败！" + "\n" + endanswer + "\n" + "开发者QQ: 123456789。";
                            Bundle bundle = new Bundle();
                            bundle.putString("content", answer);
                            Message msg = new Message();
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                    }).start();
                }
            } else {
                ToastUtils.tipToast(getApplicationContext(), "请正确配置WebDAV");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the flags stored in option each time the activity returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(option);
    }

    /*创建通知渠道*/
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // Called only from the posted startup task and only on API 26+, matching the RequiresApi
        // annotation.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /*自定义样式*/
    private void diyStyle(){
        /*系统样式*/
        if (!MainActivity.isDiyTheme) {
            // With the built-in theme, fixed day or night colors are written into MainActivity's
            // static fields, which the rest of this method reads; the bottom layout gets the same
            // background directly.
            if (MainActivity.isDayMode) {
                MainActivity.mainColor = Color.parseColor("#FFFFFF");
                web_botLyt.setBackgroundColor(Color.parseColor("#FFFFFF"));
                MainActivity.btnStyle = R.drawable.btnsc;
                MainActivity.btnTextColor = Color.parseColor("#000000");
                MainActivity.mainTextColor = Color.parseColor("#000000");
                MainActivity.bottomBtnTextColor = Color.parseColor("#424242");
                MainActivity.isWhiteAlert = true;
            } else {
                MainActivity.mainColor = Color.parseColor("#303030");
                web_botLyt.setBackgroundColor(Color.parseColor("#303030"));
                MainActivity.btnStyle = R.drawable.btnqj;
                MainActivity.btnTextColor = Color.parseColor("#757575");
                MainActivity.mainTextColor = Color.parseColor("#D6D6D6");
                MainActivity.bottomBtnTextColor = Color.parseColor("#757575");
                MainActivity.isWhiteAlert = false;
            }
        } else{
            // With a custom theme, only the bottom layout is colored here, from mainBgColor; the
            // static colors and isWhiteAlert keep the values they already hold.
            web_botLyt.setBackgroundColor(MainActivity.mainBgColor);
        }

        //全局配色盘
        if (MainActivity.isWhiteAlert) {
            // isWhiteAlert, set just above in built-in mode, picks the light or dark theme; a
            // failing setTheme is ignored.
            try {
                setTheme(R.style.WhiteTheme);
            } catch (Throwable ignored) {}
        } else {
            try {
                setTheme(R.style.DarkTheme);
            } catch (Throwable ignored) {}
        }
        /*系统背景*/
        getWindow().setStatusBarColor(MainActivity.mainColor);
        // The status bar and navigation bar share mainColor.
        getWindow().setNavigationBarColor(MainActivity.mainColor);
        /*背景图片*/
        web_backUrl.setBackgroundResource(MainActivity.btnStyle);
        // All three input boxes and both buttons use the same btnStyle background.
        web_userName.setBackgroundResource(MainActivity.btnStyle);
        web_userKey.setBackgroundResource(MainActivity.btnStyle);
        web_saveFile.setBackgroundResource(MainActivity.btnStyle);
        web_uploadFile.setBackgroundResource(MainActivity.btnStyle);
        /*背景文字颜色*/
        web_backUrl.setHintTextColor(MainActivity.bottomBtnTextColor);
        // Hints and button labels use bottomBtnTextColor, while text typed into the boxes uses
        // btnTextColor.
        web_userName.setHintTextColor(MainActivity.bottomBtnTextColor);
        web_userKey.setHintTextColor(MainActivity.bottomBtnTextColor);
        web_backUrl.setTextColor(MainActivity.btnTextColor);
        web_userName.setTextColor(MainActivity.btnTextColor);
        web_userKey.setTextColor(MainActivity.btnTextColor);
        web_saveFile.setTextColor(MainActivity.bottomBtnTextColor);
        web_uploadFile.setTextColor(MainActivity.bottomBtnTextColor);
    }
}
