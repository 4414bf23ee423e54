/*
 * Runs the app's settings screen. Click handlers on the layout's rows do several jobs: zip the
 * Stacks folder, upload that zip over WebDAV or to a configured HTTP endpoint, and write or delete
 * small config text files under Documents/SetUp in the app's external files area. Paths, the app
 * version, the device ID and a split hex timestamp are prepared in a task posted to the decor
 * view, and the handlers read them from fields afterwards. Network work runs off the main thread
 * and hands its result to a main-looper Handler, which shows a notification, dialog or toast. Some
 * choices are also copied into static fields on MainActivity so they apply at once.
 */
package app.creator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import cn.refactor.lib.colordialog.ColorDialog;
import cn.refactor.lib.colordialog.PromptDialog;

import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen; all state lives in the fields below and is shared by the click lambdas
 * registered in onCreate.
 */
public class AllSetActivity extends Activity {
    /**
     * zipFile is reassigned by the WebDAV and API upload handlers just before use; the backup
     * handler uses its own local variable of the same name. bookRootFile is only set during setup.
     */
    private File zipFile, bookRootFile;
    /**
     * Absolute path of Documents/SetUp/ with a trailing slash, so config names can be appended
     * directly; null until the posted setup task has run.
     */
    String setUpDir;
    /**
     * Last text read from the clipboard or from the exported theme; an empty string means nothing
     * usable was found.
     */
    private String clipText = "";
    /**
     * Filled from the parsed WebDAV or API config each time an upload row is clicked, so values
     * from one click can linger into the next. rootBookDir ends with "/Stacks/".
     */
    private String uploadUrl, userName, userSalt, userKey, rootBookDir;
    /**
     * App versionName, or a fixed failure text if the package lookup fails; the update check
     * compares it to the server's version by plain string equality.
     */
    public String localVersion;
    /**
     * System UI visibility flags computed once in onCreate and reapplied in onResume.
     */
    private int option;
    /**
     * One shared intent to WebActivity; each caller overwrites its "jx" extra with a URL before
     * starting it.
     */
    public Intent webIntent;
    /**
     * Theme colour and style values parsed from the clipboard during import; themeStr holds the
     * rebuilt JSON that the overwrite dialog writes later.
     */
    public String mainColorStr, mainBgColorStr, btnTextColorStr, mainTextColorStr, bottomBtnTextColorStr,
            btnStyleStr, themeColorStr, themeStr;
    /**
     * Tracks whether the imported theme has passed every check so far; it is set to false at the
     * first failing check.
     */
    public boolean isDiyTheme;
    /**
     * Placeholder that the setup task replaces with Settings.Secure.ANDROID_ID; it feeds both
     * upload tokens and the id query parameter.
     */
    private String DeviceID = "0123456789abcdef";
    /**
     * Eight single-character pieces of the setup-time Unix seconds in hex, mixed into the first
     * API token.
     */
    private String[] timeArray;

    /**
     * Sets up window colours and the layout, defers directory and identity setup to a posted task,
     * then attaches one click listener per settings row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status must be cleared and system-bar drawing enabled, otherwise the status
        // and navigation bar colours set next have no effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor("#0D100D"));
        getWindow().setNavigationBarColor(Color.parseColor("#323232"));
        // Keeps the current visibility bits and adds LAYOUT_STABLE so the content insets stay
        // fixed when bars show or hide; the result is stored because onResume needs the same
        // value.
        option = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(option);
        setContentView(R.layout.settings);

        // Drops the window background so that only the inflated layout draws behind the content.
        getWindow().setBackgroundDrawable(null);

        // Each row is a RelativeLayout used only as a click target; the ids must exist in
        // R.layout.settings or the later setOnClickListener calls throw.
        RelativeLayout set_backUpBook = findViewById(R.id.set_backUpBook);
        RelativeLayout set_webDavBackUp = findViewById(R.id.set_webDavBackUp);
        RelativeLayout set_apiBackUp = findViewById(R.id.set_apiBackUp);
        RelativeLayout set_setWebDavBackUp = findViewById(R.id.set_setWebDavBackUp);
        RelativeLayout set_setApiBackUp = findViewById(R.id.set_setApiBackUp);
        RelativeLayout set_delStack = findViewById(R.id.set_delStack);
        RelativeLayout set_articleName = findViewById(R.id.set_articleName);
        RelativeLayout set_autoGuiDang = findViewById(R.id.set_autoGuiDang);
        RelativeLayout set_imgType = findViewById(R.id.set_imgType);
        RelativeLayout set_setDiyTheme = findViewById(R.id.set_setDiyTheme);
        RelativeLayout set_importDiyTheme = findViewById(R.id.set_importDiyTheme);
        RelativeLayout set_exportDiyTheme = findViewById(R.id.set_exportDiyTheme);
        RelativeLayout set_delDiyTheme = findViewById(R.id.set_delDiyTheme);
        RelativeLayout set_useTutorial = findViewById(R.id.set_useTutorial);
        RelativeLayout set_checkUpdate = findViewById(R.id.set_checkUpdate);
        RelativeLayout set_thanksList = findViewById(R.id.set_thanksList);
        RelativeLayout set_joinGroup = findViewById(R.id.set_joinGroup);

        /*创建Stacks目录*/
        /*创建SetUp文件目录*/
        getWindow().getDecorView().post(() -> {
            // Everything in this lambda runs later on the main thread, when the posted task
            // executes. Until then rootBookDir, setUpDir, webIntent, localVersion, timeArray and
            // the real DeviceID are not set. A failed mkdirs only shows a toast, and setup carries
            // on.
            rootBookDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks/";
            bookRootFile = new File(rootBookDir);
            if (!bookRootFile.exists()) {
                if (!bookRootFile.mkdirs()) {
                    ToastUtils.tipToast(getApplicationContext(), "书堆目录创建失败!");
                }
            }
            // Config files such as ArticleName.txt, AutoGuiDang.txt, ImgType.txt, BackUpApi.txt
            // and UserTheme.txt are placed directly under this path.
            setUpDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/SetUp/";
            File setUpDirFile = new File(setUpDir);
            if (!setUpDirFile.exists()) {
                if (!setUpDirFile.mkdirs()) {
                    ToastUtils.tipToast(getApplicationContext(), "配置项目录创建失败!");
                }
            }

            /*创建内置浏览器intent*/
            webIntent = new Intent(AllSetActivity.this, WebActivity.class);
            /*获取app版本*/
            try {
                // Flags 0 is enough because only versionName is read.
                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                localVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The fallback text can never equal a server version, so the update check will
                // then always offer an update.
                localVersion = "检测失败";
            }
            /*创建推送渠道*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from Android O; the upload handlers post their notifications
                // on the "chat" channel created here.
                createNotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_HIGH);
                createNotificationChannel("subscribe", "订阅消息", NotificationManager.IMPORTANCE_DEFAULT);
            }

            //获取安卓设备ID
            DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Seconds since the epoch, truncated to int and shown in lowercase hex. For example,
            // 1700000000 gives "6553f100". Present-day values produce exactly eight hex digits,
            // which the split below depends on.
            String timeStamp = Integer.toHexString((int) (System.currentTimeMillis() / 1000));
            timeArray = new String[8];
            // Copies one character per slot for indexes 0 to 6, then puts everything from index 7
            // onward in the last slot. With "6553f100" the slots are 6,5,5,3,f,1,0,0.
            for (int j = 0; j < timeArray.length - 1; j++) timeArray[j] = timeStamp.substring(j, j + 1);
            timeArray[7] = timeStamp.substring(7);
        });

        /*备份书堆到归档目录*/
        set_backUpBook.setOnClickListener(v -> {
            // The archive always lives at Documents/Stacks.zip, and the upload handlers look for
            // it at that same path.
            File zipFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks.zip");
            // An existing archive is replaced only after the user confirms; cancelling leaves the
            // old zip untouched.
            if (zipFile.exists()) {
                ColorDialog dialog = new ColorDialog(AllSetActivity.this);
                dialog.setTitle("文件已存在");
                dialog.setContentText("该操作会覆盖备份文件，请确认或取消");
                dialog.setColor("#212121");
                dialog.setPositiveListener("确认", dialog1 -> {
                    dialog1.dismiss();
                    // CheckedOutputStream keeps a CRC32 of every byte written. Try-with-resources
                    // closes the chain even when zipping throws, and any exception ends in the
                    // same failure toast.
                    try (ZipOutputStream out = new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32()))) {
                        File Stacks = new File(rootBookDir);
                        // Entries are written under the "Stacks" prefix, so unzipping recreates a
                        // Stacks folder.
                        DiyUtils.ZipFolder(out, "Stacks", Stacks);
                        out.flush();
                        out.close();
                        ToastUtils.tipToast(getApplicationContext(), "Covered");
                    } catch (Exception e) {
                        ToastUtils.tipToast(getApplicationContext(), "处理失败！");
                    }
                }).setNegativeListener("取消", dialog12 -> {
                    dialog12.dismiss();
                    ToastUtils.tipToast(getApplicationContext(), "Not Covered");
                }).show();
            } else {
                // Same zipping as the overwrite branch, for the case where no archive exists yet.
                try (ZipOutputStream out = new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32()))) {
                    File Stacks = new File(rootBookDir);
                    DiyUtils.ZipFolder(out, "Stacks", Stacks);
                    out.flush();
                    out.close();
                    ToastUtils.tipToast(getApplicationContext(), "Success!");
                } catch (Exception e) {
                    ToastUtils.tipToast(getApplicationContext(), "处理失败！");
                }
            }
        });

        /*上传文件，调用WebDAV*/
        set_webDavBackUp.setOnClickListener(v -> {
            // isCan becomes true only after the WebDAV JSON parses, and it gates the upload below.
            boolean isCan = false;
            /*读取配置文件WebDAV.txt*/
            File SetUpDir = new File(setUpDir);
            // Reads as "the directory is missing and mkdirs fails". A missing directory is created
            // as a side effect, and the error branch is taken only when it still cannot be made.
            if (!SetUpDir.exists() && (SetUpDir.exists() || !SetUpDir.mkdirs())) {
                ToastUtils.tipToast(getApplicationContext(), "未检测到SetUp目录");
            } else {
                // The WebDAV config is read from getFilesDir(), the app's internal storage, not
                // from setUpDir. The settings screen opened on failure must write to that same
                // location.
                File webDavConfig = new File(getFilesDir() + "/SetUp/WebDAV.txt");
                if (webDavConfig.exists()) {
                    try {
                        InputStream inputStream = new FileInputStream(webDavConfig);
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Adds a newline after every line, and the substring below removes only
                        // the last one. For example, "a" and "b" become "a\nb\n" and then "a\nb".
                        // Math.max keeps an empty file from producing index -1.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        reader.close();
                        inputStreamReader.close();
                        inputStream.close();

                        String json = sb.toString().substring(0, Math.max(0, sb.toString().length() - 1));
                        try {
                            // Expects {"WebDAV":[{"ApiUrl":..,"UserName":..,"UserKey":..}]}; only
                            // the first array item is used. A missing key throws JSONException,
                            // which leads to the WebDAV settings row being clicked
                            // programmatically.
                            JSONObject cfgJson = new JSONObject(json);
                            JSONArray cfgArray = cfgJson.getJSONArray("WebDAV");
                            JSONObject cfgItem = cfgArray.getJSONObject(0);
                            uploadUrl = cfgItem.getString("ApiUrl");
                            userName = cfgItem.getString("UserName");
                            userKey = cfgItem.getString("UserKey");
                            isCan = true;
                        } catch (JSONException e) {
                            ToastUtils.tipToast(getApplicationContext(), "解析WebDAV配置失败！");
                            /*打开设置界面*/
                            set_setWebDavBackUp.performClick();
                        }
                    } catch (FileNotFoundException e2) {
                        ToastUtils.tipToast(getApplicationContext(), "The File doesn't found.");
                    } catch (IOException e3) {
                        ToastUtils.tipToast(getApplicationContext(), "Failed-读取配置文件失败");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "请先配置WebDAV");
                    /*打开设置界面*/
                    set_setWebDavBackUp.performClick();
                }
            }
            // Every failure above has already shown a toast, so nothing more is done here when
            // isCan is false.
            if (isCan) {
                zipFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks.zip");
                // All three values must be non-empty and the URL must start with "http". The URL
                // is joined to "Creator/" directly, so it must end with a path separator.
                if (uploadUrl.length() > 0 && userName.length() > 0 && userKey.length() > 0 && uploadUrl.startsWith("http")) {
                    if (zipFile.exists()) {
                        // Created on the main looper so that the upload thread can post its result
                        // for UI work.
                        final Handler handler = new Handler(Looper.getMainLooper()) {
                            @SuppressLint("NewApi")
                            @Override
                            public void handleMessage(@NotNull Message msg) {
                                super.handleMessage(msg);
                                //处理子线程传递过来的消息
                                Bundle bundle = msg.getData();
                                // The message text is "title, marker, body", where the marker is
                                // R.string.endAnswer. The title runs up to the marker. The body
                                // starts nine characters after the marker begins, so the marker
                                // plus its following newline must total nine characters. If the
                                // marker is missing, indexOf returns -1 and substring throws.
                                String result = Objects.requireNonNull(bundle.get("content")).toString();
                                String title = result.substring(0, result.indexOf(getResources().getString(R.string.endAnswer)));
                                String content = result.substring(result.indexOf(getResources().getString(R.string.endAnswer)) + 9);
                                //创建通知
                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Notification id 1 is fixed, so a later upload result replaces an
                                // earlier one instead of stacking.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(AllSetActivity.this, "chat");
                                builder.setContentTitle(title)
                                        .setContentText(content)
                                        .setWhen(System.currentTimeMillis())
                                        .setSmallIcon(R.drawable.notification)
                                        .setColor(Color.parseColor("#282828"))
                                        .setAutoCancel(true);
                                mNotificationManager.notify(1, builder.build());
                            }
                        };
                        // Sardine calls are blocking network I/O and cannot run on the main
                        // thread, so the upload runs on a plain background thread.
                        new Thread(() -> {
                            final String[] result = new String[1];
                            // Decimal seconds taken at upload time give each archive a distinct
                            // remote name, for example Stacks-1700000000.zip.
                            String timeStamp = Integer.toString((int) (System.currentTimeMillis() / 1000));
                            /*Include server separator*/
                            Sardine sardine = new OkHttpSardine();
                            sardine.setCredentials(userName, userKey);
                            // The whole archive is read into memory and sent as one PUT body.
                            byte[] data = DiyUtils.readFileToByteArray(zipFile);
                            try {
                                // The parent folders are created one level at a time because a
                                // WebDAV MKCOL only creates the last path segment.
                                if(!sardine.exists(uploadUrl + "Creator/")){
                                    sardine.createDirectory(uploadUrl + "Creator/");
                                }
                                if(!sardine.exists(uploadUrl + "Creator/CreatorStacks/")){
                                    sardine.createDirectory(uploadUrl + "Creator/CreatorStacks/");
                                }
                                // Any IOException or IllegalArgumentException from exists,
                                // createDirectory or put leads to the failure message instead.
                                sardine.put(uploadUrl + "Creator/CreatorStacks/Stacks-" + timeStamp + ".zip", data);
                                result[0] = "这位同学，WebDAV备份已完成\n" + getResources().getString(R.string.endAnswer) + "\nCreator有你更精彩！";
                                Bundle bundle = new Bundle();
                                bundle.putString("content", result[0]);
                                Message message = new Message();
                                message.setData(bundle);
                                handler.sendMessage(message);
                            } catch (IOException | IllegalArgumentException e) {
                                result[0] = "这位同学，WebDAV连接失败！\n" + getResources().getString(R.string.endAnswer) + "\n开发者QQ: 123456789。";
                                Bundle bundle = new Bundle();
                                bundle.putString("content", result[0]);
                                Message message = new Message();
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                        }).start();
                    } else {
                        ToastUtils.tipToast(getApplicationContext(), "请先备份归档目录");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "请正确配置WebDAV");
                }
            }
        });

        /*上传文件，调用服务器接口*/
        set_apiBackUp.setOnClickListener(v -> {
            // Same flow as the WebDAV row, but the config is BackUpApi.txt under setUpDir and the
            // upload is a multipart POST.
            boolean isCan = false;
            /*读取配置文件BackUpApi.txt*/
            File SetUpDir = new File(setUpDir);
            if (!SetUpDir.exists() && (SetUpDir.exists() || !SetUpDir.mkdirs())) {
                ToastUtils.tipToast(getApplicationContext(), "未检测到SetUp目录");
            } else {
                // This config is read from the external SetUp folder (setUpDir), unlike the WebDAV
                // config.
                File apiConfig = new File(setUpDir + "BackUpApi.txt");
                if (apiConfig.exists()) {
                    try {
                        InputStream inputStream = new FileInputStream(apiConfig);
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        reader.close();
                        inputStreamReader.close();
                        inputStream.close();

                        String json = sb.toString().substring(0, Math.max(0, sb.toString().length() - 1));
                        try {
                            JSONObject cfgJson = new JSONObject(json);
                            // Expects {"api":[{"ApiUrl":..,"UserSalt":..}]}, reading only the
                            // first array item.
                            JSONArray cfgArray = cfgJson.getJSONArray("api");
                            JSONObject cfgItem = cfgArray.getJSONObject(0);
                            uploadUrl = cfgItem.getString("ApiUrl");
                            userSalt = cfgItem.getString("UserSalt");
                            isCan = true;
                        } catch (JSONException e) {
                            ToastUtils.tipToast(getApplicationContext(), "解析接口配置失败！");
                            /*打开设置界面*/
                            set_setApiBackUp.performClick();
                        }
                    } catch (FileNotFoundException e2) {
                        ToastUtils.tipToast(getApplicationContext(), "The File doesn't found.");
                    } catch (IOException e3) {
                        ToastUtils.tipToast(getApplicationContext(), "Failed-读取接口文件失败");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "请先配置服务器接口");
                    /*打开设置界面*/
                    set_setApiBackUp.performClick();
                }
            }
            if (isCan) {
                zipFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks.zip");
                // HttpUrl.parse returns null for anything OkHttp cannot build a request from, so a
                // malformed URL stops here with a toast instead of throwing in Request.Builder.
                if (uploadUrl.length() > 0 && userSalt.length() > 0 && uploadUrl.startsWith("http") && HttpUrl.parse(uploadUrl) != null) {
                    if (zipFile.exists()) {
                        final Handler handler = new Handler(Looper.getMainLooper()) {
                            @SuppressLint("NewApi")
                            @Override
                            public void handleMessage(@NotNull Message msg) {
                                super.handleMessage(msg);
                                //处理子线程传递过来的消息
                                Bundle bundle = msg.getData();
                                String result = Objects.requireNonNull(bundle.get("content")).toString();
                                String title = result.substring(0, result.indexOf(AllSetActivity.this.getResources().getString(R.string.endAnswer)));
                                String content = result.substring(result.indexOf(AllSetActivity.this.getResources().getString(R.string.endAnswer)) + 9);
                                //创建通知
                                NotificationManager mNotificationManager = (NotificationManager) AllSetActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(AllSetActivity.this, "chat");
                                builder.setContentTitle(title)
                                        .setContentText(content)
                                        .setWhen(System.currentTimeMillis())
                                        .setSmallIcon(R.drawable.notification)
                                        .setColor(Color.parseColor("#282828"))
                                        .setAutoCancel(true);
                                mNotificationManager.notify(1, builder.build());
                            }
                        };
                        // The salt and the device ID are hashed together, so the token depends on
                        // this install's ANDROID_ID.
                        String sKey = userSalt + DeviceID;
                        String md5Token = "deb315fd933f0b9f4869ac151275e638";
                        try {
                            StringBuilder md5Builder = new StringBuilder();
                            // Produces the usual 32-character lowercase hex. Each byte is widened
                            // to int, negatives are shifted into 0 to 255, and values below 16 get
                            // a leading zero. For example, byte -1 becomes "ff" and byte 10
                            // becomes "0a". If MD5 is unavailable, the preset token is kept.
                            MessageDigest digest = MessageDigest.getInstance("MD5");
                            digest.update(sKey.getBytes());
                            byte[] messageDigest = digest.digest();
                            for (int b : messageDigest) {
                                if (b < 0) b += 256;
                                if (b < 16) md5Builder.append("0");
                                md5Builder.append(Integer.toHexString(b));
                            }
                            md5Token = md5Builder.toString();
                        } catch (Exception e) {
                            /*摘要失败时沿用默认token*/
                        }
                        //自定义规则一token生成
                        int[] nums = new int[8];
                        // Each of the eight digits is in the range 1 to 9, because 1 + random*9
                        // truncates to 1 through 9.
                        String[] secretNum = new String[8];
                        int sumNum = 0;
                        for (int j = 0; j < 8; j++) {
                            nums[j] = (int) (1 + Math.random() * (9 - 1 + 1));
                            secretNum[j] = Integer.toString(nums[j]);
                            sumNum += nums[j];
                        }
                        // Check digit equal to the sum modulo 10. For example, digits
                        // 3,1,4,1,5,9,2,6 sum to 31, which gives "1".
                        String sumDigit = Integer.toString(sumNum % 10);
                        String[] md5s = new String[8];
                        // Splits the 32-character hash into eight 4-character chunks;
                        // substring(28) takes the last four.
                        for (int j = 0; j < md5s.length - 1; j++) md5s[j] = md5Token.substring(j * 4, (j + 1) * 4);
                        md5s[7] = md5Token.substring(28);
                        // Builds eight groups of random digit, hex time character and hash chunk,
                        // with the hash chunks in reverse order, then appends the check digit, for
                        // 8*6+1 = 49 characters. The time characters come from the screen's setup,
                        // while the time query parameter below is read at click time.
                        String token = secretNum[0] + timeArray[0] + md5s[7]
                                + nums[1] + timeArray[1] + md5s[6]
                                + nums[2] + timeArray[2] + md5s[5]
                                + nums[3] + timeArray[3] + md5s[4]
                                + nums[4] + timeArray[4] + md5s[3]
                                + nums[5] + timeArray[5] + md5s[2]
                                + nums[6] + timeArray[6] + md5s[1]
                                + nums[7] + timeArray[7] + md5s[0] + sumDigit;
                        //自定义规则二token生成
                        final String[] answerContent = new String[1];
                        // This second token is the MD5 of the current seconds, a fixed salt text
                        // and the device ID, all sent so the server can recompute it.
                        String timeStrNow = Integer.toString((int) (System.currentTimeMillis() / 1000));
                        String md5Str = DiyUtils.getMD5(timeStrNow + "YOUR_TOKEN_SALT" + DeviceID);
                        // The upload URL must not already have a query string, because "?" is
                        // appended unconditionally.
                        String interFaceUrl = uploadUrl + "?time=" + timeStrNow + "&onetoken=" + token + "&twotoken=" + md5Str + "&id=" + DeviceID;

                        // The archive is streamed from disk as the multipart field "file", using
                        // its own name, Stacks.zip.
                        RequestBody fileBody = RequestBody.create(zipFile, MediaType.parse("application/*"));
                        RequestBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", zipFile.getName(), fileBody)
                                .build();
                        Request request = new Request.Builder()
                                .url(interFaceUrl)
                                .post(requestBody)
                                .build();
                        // enqueue runs the call on OkHttp's worker threads, and both callbacks
                        // hand their text to the main-looper Handler.
                        OkHttpClient client = new OkHttpClient();
                        Call call = client.newCall(request);
                        call.enqueue(new Callback() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                String error;
                                // Timeouts and refused connections get their own wording; any
                                // other IOException falls into a generic message.
                                if (e instanceof SocketTimeoutException) {
                                    error = "响应超时，" + "开发者QQ: 123456789";
                                } else if (e instanceof ConnectException) {
                                    error = "连接异常，" + "开发者QQ: 123456789";
                                } else {
                                    error = "未知原因，" + "开发者QQ: 123456789";
                                }
                                answerContent[0] = "这位同学，该请求闭关修炼中、或已圆寂\n" + getResources().getString(R.string.endAnswer) + "\n" + error;

                                //将结果存放到Message中
                                Bundle bundle = new Bundle();
                                bundle.putString("content", answerContent[0]);
                                Message message = new Message();
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }

                            @SuppressLint("NewApi")
                            @Override
                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                // A successful response must be JSON with string fields "q" and
                                // "a". Those become the notification title and body, and anything
                                // else produces the parse-error notice. A missing body throws from
                                // requireNonNull inside the callback.
                                String result = Objects.requireNonNull(response.body()).string();
                                try {
                                    JSONObject json = new JSONObject(result);
                                    String q = json.getString("q");
                                    String a = json.getString("a");
                                    answerContent[0] = q + "\n" + getResources().getString(R.string.endAnswer) + "\n" + a;
                                } catch (JSONException je) {
                                    answerContent[0] = "这位同学，处理返回数据出错\n" + getResources().getString(R.string.endAnswer) + "\n" + "开发者QQ: 123456789";
                                }
                                //将服务器返回的结果存放到Message中
                                Bundle bundle = new Bundle();
                                bundle.putString("content", answerContent[0]);
                                Message message = new Message();
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                        });
                    } else {
                        ToastUtils.tipToast(getApplicationContext(), "请先备份归档目录");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "请配置接口参数");
                }
            }
        });

        // Opens WebDavActivity, which edits the WebDAV upload settings.
        set_setWebDavBackUp.setOnClickListener(v -> {
            Intent intent = new Intent(AllSetActivity.this, WebDavActivity.class);
            startActivity(intent);
        });

        // Opens ApiSetActivity, which edits the upload endpoint settings.
        set_setApiBackUp.setOnClickListener(v -> {
            Intent intent = new Intent(AllSetActivity.this, ApiSetActivity.class);
            startActivity(intent);
        });

        /*移除书堆目录*/
        set_delStack.setOnClickListener(v -> {
            // CommomDialog.inputStr is a static slot shared by every input dialog, so it is
            // cleared first; otherwise text typed in an earlier dialog would be taken as this
            // answer.
            CommomDialog.inputStr = null;
            Dialog dialog = new CommomDialog(AllSetActivity.this, R.style.dialog, "书堆", new CommomDialog.OnCloseListener() {
                @Override
                public void onClickCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onClickSubmit(Dialog dialog) {
                    dialog.dismiss();
                    // A null value means nothing was entered. The entered name is appended to the
                    // Stacks path as given, so a nested path can name a subfolder.
                    if (CommomDialog.inputStr != null) {
                        String bookName = CommomDialog.inputStr;
                        String delHeapDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Stacks/" + bookName + "/";
                        File HeapDirFile = new File(delHeapDir);
                        if (HeapDirFile.exists()) {
                            // Only an empty folder is removed: the check requires zero files and
                            // zero subfolders, and otherwise the user is told it still has
                            // content.
                            List<String> fileNames = DiyUtils.getFilesAllName(delHeapDir, false);
                            List<String> dirNames = DiyUtils.getDirectoryName(delHeapDir, false);
                            if (Objects.requireNonNull(fileNames).size() == 0 && Objects.requireNonNull(dirNames).size() == 0) {
                                // If the first delete reports failure but the folder still exists,
                                // one more attempt is made. If the folder has already vanished,
                                // the "does not exist" message is shown.
                                if (Deleteutils.deleteLocal(HeapDirFile)) {
                                    ToastUtils.tipToast(getApplicationContext(), "已移除书堆：" + bookName);
                                } else {
                                    if (HeapDirFile.exists()) {
                                        if (Deleteutils.deleteLocal(HeapDirFile)) {
                                            ToastUtils.tipToast(getApplicationContext(), "已移除书堆：" + bookName);
                                        } else {
                                            ToastUtils.tipToast(getApplicationContext(), "移除书堆失败！");
                                        }
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "Failed-不存在该书堆！");
                                    }
                                }
                            } else {
                                ToastUtils.tipToast(getApplicationContext(), "Failed-存在文章或子书堆！");
                            }
                        } else {
                            ToastUtils.tipToast(getApplicationContext(), "Failed-不存在该书堆！");
                        }
                    } else {
                        ToastUtils.tipToast(getApplicationContext(), "书堆名不能为空");
                    }
                }
            }).setTitle("移除书堆目录");
            dialog.show();
        });

        /*设置空白文章标题*/
        set_articleName.setOnClickListener(v -> {
            // The entered text becomes the default title for blank articles, stored in
            // SetUp/ArticleName.txt and read only on restart.
            CommomDialog.inputStr = null;
            Dialog dialog = new CommomDialog(AllSetActivity.this, R.style.dialog, "标题", new CommomDialog.OnCloseListener() {
                @Override
                public void onClickCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onClickSubmit(Dialog dialog) {
                    dialog.dismiss();
                    // Both branches write the same file. The first one only runs after a missing
                    // SetUp folder was successfully created.
                    if (CommomDialog.inputStr != null) {
                        try {
                            File SetUpDir = new File(setUpDir);
                            if (!SetUpDir.exists()) {
                                if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                                    File userConfigFile = new File(setUpDir + "ArticleName.txt");
                                    boolean isSuccess = DiyUtils.writeTxtFile(userConfigFile, CommomDialog.inputStr);
                                    if (isSuccess) {
                                        ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                                    }
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "Failed!");
                                }
                            } else {
                                File userConfigFile = new File(setUpDir + "ArticleName.txt");
                                boolean isSuccess = DiyUtils.writeTxtFile(userConfigFile, CommomDialog.inputStr);
                                if (isSuccess) {
                                    ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                                }
                            }

                        } catch (Exception e) {
                            ToastUtils.tipToast(getApplicationContext(), "保存配置文件失败");
                        }
                    } else {
                        ToastUtils.tipToast(getApplicationContext(), "文章名不能为空");
                    }
                }
            }).setTitle("设置文章空标题");
            dialog.show();
        });

        /*设置自动归档*/
        set_autoGuiDang.setOnClickListener(v -> {
            // Auto-archiving is on exactly when AutoGuiDang.txt exists; the text written into it
            // is only a note and is never parsed here.
            File SetUpDir = new File(setUpDir);
            File autoGuiDangConfig = new File(setUpDir + "AutoGuiDang.txt");
            ColorDialog dialog = new ColorDialog(AllSetActivity.this);
            dialog.setTitle("自动归档");
            dialog.setContentText("自动保存被编辑的归档文章");
            dialog.setColor("#212121");
            // Enabling writes the marker file and sets MainActivity.isAutoGuiDang, so the change
            // applies without a restart.
            dialog.setPositiveListener("开启", dialog1 -> {
                dialog1.dismiss();
                try {
                    if (!SetUpDir.exists()) {
                        if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                            boolean isSuccess = DiyUtils.writeTxtFile(autoGuiDangConfig, "该文件用于设置自动保存被编辑的归档文章");
                            if (isSuccess) {
                                ToastUtils.tipToast(getApplicationContext(), "已开启自动归档");
                                MainActivity.isAutoGuiDang = true;
                            } else {
                                ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                            }
                        } else {
                            ToastUtils.tipToast(getApplicationContext(), "Failed!");
                        }
                    } else {
                        boolean isSuccess = DiyUtils.writeTxtFile(autoGuiDangConfig, "该文件用于设置自动保存被编辑的归档文章");
                        if (isSuccess) {
                            ToastUtils.tipToast(getApplicationContext(), "已开启自动归档");
                            MainActivity.isAutoGuiDang = true;
                        } else {
                            ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                        }
                    }

                } catch (Exception e) {
                    ToastUtils.tipToast(getApplicationContext(), "保存配置文件失败");
                }
            }).setNegativeListener("禁用", dialog12 -> {
                // Disabling deletes the marker file. If the file is already absent, no toast is
                // shown and the static flag is left unchanged.
                dialog12.dismiss();
                try {
                    if (!SetUpDir.exists()) {
                        if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                            if (autoGuiDangConfig.exists()) {
                                boolean isDelete = autoGuiDangConfig.delete();
                                if (isDelete) {
                                    if (autoGuiDangConfig.exists()) {
                                        ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "已禁用自动归档");
                                        MainActivity.isAutoGuiDang = false;
                                    }
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                }
                            }
                        } else {
                            ToastUtils.tipToast(getApplicationContext(), "Failed!");
                        }
                    } else {
                        // delete() returning true is confirmed by checking exists() again before
                        // the flag is cleared.
                        if (autoGuiDangConfig.exists()) {
                            boolean isDelete = autoGuiDangConfig.delete();
                            if (isDelete) {
                                if (autoGuiDangConfig.exists()) {
                                    ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "已禁用自动归档");
                                    MainActivity.isAutoGuiDang = false;
                                }
                            } else {
                                ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                            }
                        }
                    }

                } catch (Exception e) {
                    ToastUtils.tipToast(getApplicationContext(), "更改配置文件失败");
                }
            }).show();
        });

        /*设置图片类型*/
        set_imgType.setOnClickListener(v -> {
            // JPG output is marked by ImgType.txt, which holds the quality number; PNG is marked
            // by the file being absent.
            File SetUpDir = new File(setUpDir);
            File imgTypeConfig = new File(setUpDir + "ImgType.txt");
            ColorDialog dialog = new ColorDialog(AllSetActivity.this);
            dialog.setTitle("图片类型");
            dialog.setContentText("设置文章导出为图片的类型");
            dialog.setColor("#212121");
            // Choosing JPG opens a second input dialog for the quality, and the shared static
            // input slot is cleared first.
            dialog.setPositiveListener("JPG", dialog1 -> {
                dialog1.dismiss();
                CommomDialog.inputStr = null;
                Dialog dialog2 = new CommomDialog(AllSetActivity.this, R.style.dialog, "画质", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClickCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickSubmit(Dialog dialog) {
                        dialog.dismiss();
                        // Input must be exactly two characters. The first and second characters
                        // are each checked by ColorUtils helpers, and the failure text gives the
                        // allowed range as 10 to 99.
                        if (CommomDialog.inputStr != null && CommomDialog.inputStr.length() == 2 && ColorUtils.isFiveNum(CommomDialog.inputStr.substring(0, 1)) && ColorUtils.isDecNum(CommomDialog.inputStr.substring(1))) {
                            try {
                                if (!SetUpDir.exists()) {
                                    if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                                        boolean isSuccess = DiyUtils.writeTxtFile(imgTypeConfig, CommomDialog.inputStr);
                                        if (isSuccess) {
                                            ToastUtils.tipToast(getApplicationContext(), "画质百分比: " + CommomDialog.inputStr + "%");
                                            MainActivity.isJpgType = true;
                                            // parseInt cannot fail here, since the two characters
                                            // have already passed the checks. The value takes
                                            // effect at once through the MainActivity statics.
                                            MainActivity.imgQuality = Integer.parseInt(CommomDialog.inputStr);
                                        } else {
                                            ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                                        }
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "Failed!");
                                    }
                                } else {
                                    boolean isSuccess = DiyUtils.writeTxtFile(imgTypeConfig, CommomDialog.inputStr);
                                    if (isSuccess) {
                                        ToastUtils.tipToast(getApplicationContext(), "画质百分比: " + CommomDialog.inputStr + "%");
                                        MainActivity.isJpgType = true;
                                        MainActivity.imgQuality = Integer.parseInt(CommomDialog.inputStr);
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                                    }
                                }

                            } catch (Exception e) {
                                ToastUtils.tipToast(getApplicationContext(), "保存配置文件失败");
                            }
                        } else {
                            ToastUtils.tipToast(getApplicationContext(), "画质百分比应为10-99。");
                        }
                    }
                }).setTitle("图片画质百分比");
                dialog2.show();
            }).setNegativeListener("PNG", dialog13 -> {
                // Choosing PNG deletes ImgType.txt and clears isJpgType. When the file is already
                // missing, nothing is shown or changed.
                dialog13.dismiss();
                try {
                    if (!SetUpDir.exists()) {
                        if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                            if (imgTypeConfig.exists()) {
                                boolean isDelete = imgTypeConfig.delete();
                                if (isDelete) {
                                    if (imgTypeConfig.exists()) {
                                        ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "图片文件格式：PNG");
                                        MainActivity.isJpgType = false;
                                    }
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                }
                            }
                        } else {
                            ToastUtils.tipToast(getApplicationContext(), "Failed!");
                        }
                    } else {
                        if (imgTypeConfig.exists()) {
                            boolean isDelete = imgTypeConfig.delete();
                            if (isDelete) {
                                if (imgTypeConfig.exists()) {
                                    ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "图片文件格式：PNG");
                                    MainActivity.isJpgType = false;
                                }
                            } else {
                                ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                            }
                        }
                    }

                } catch (Exception e) {
                    ToastUtils.tipToast(getApplicationContext(), "更改配置文件失败");
                }
            }).show();
        });

        set_setDiyTheme.setOnClickListener(v -> {
            Intent intent = new Intent(AllSetActivity.this, DiyThemeActivity.class);
            startActivity(intent);
        });

        // Imports a theme from the clipboard. The text must be JSON shaped like
        // {"theme":[{"mainColor",...,"themeColor"}]} with all seven string keys present.
        set_importDiyTheme.setOnClickListener(v -> {
            /*粘贴读取剪切板数据*/
            pasteFromClip();
            // A non-text clip makes pasteFromClip store the string "null", which is non-empty, so
            // that case ends in the JSON parse-failure toast instead.
            if (clipText.length() > 0) {
                try {
                    JSONObject cfgJson = new JSONObject(clipText);
                    JSONArray cfgArray = cfgJson.getJSONArray("theme");
                    JSONObject cfgItem = cfgArray.getJSONObject(0);
                    mainColorStr = cfgItem.getString("mainColor");
                    mainBgColorStr = cfgItem.getString("mainBgColor");
                    btnTextColorStr = cfgItem.getString("btnTextColor");
                    mainTextColorStr = cfgItem.getString("mainTextColor");
                    bottomBtnTextColorStr = cfgItem.getString("bottomBtnTextColor");
                    btnStyleStr = cfgItem.getString("btnStyle");
                    themeColorStr = cfgItem.getString("themeColor");
                    // The checks run in a fixed order, and each one runs only while the earlier
                    // ones have passed. The numbered toast, 1 to 7, therefore points at the first
                    // bad field.
                    isDiyTheme = true;
                    if (!ColorUtils.isHexColor(mainColorStr)) {
                        ToastUtils.tipToast(getApplicationContext(), "请检查主题配置-1");
                        isDiyTheme = false;
                    }
                    if (isDiyTheme && !ColorUtils.isHexColor(mainBgColorStr)) {
                        ToastUtils.tipToast(getApplicationContext(), "请检查主题配置-2");
                        isDiyTheme = false;
                    }
                    if (isDiyTheme && !ColorUtils.isHexColor(btnTextColorStr)) {
                        ToastUtils.tipToast(getApplicationContext(), "请检查主题配置-3");
                        isDiyTheme = false;
                    }
                    if (isDiyTheme && !ColorUtils.isHexColor(mainTextColorStr)) {
                        ToastUtils.tipToast(getApplicationContext(), "请检查主题配置-4");
                        isDiyTheme = false;
                    }
                    if (isDiyTheme && !ColorUtils.isHexColor(bottomBtnTextColorStr)) {
                        ToastUtils.tipToast(getApplicationContext(), "请检查主题配置-5");
                        isDiyTheme = false;
                    }
                    // The button style must be one of three literal values, and the theme colour
                    // one of two. Any other value is rejected.
                    if (isDiyTheme && !btnStyleStr.equals("明") && !btnStyleStr.equals("暗") && !btnStyleStr.equals("无")) {
                        ToastUtils.tipToast(getApplicationContext(), "请检查主题配置-6");
                        isDiyTheme = false;
                    }
                    if (isDiyTheme && !themeColorStr.equals("明") && !themeColorStr.equals("暗")) {
                        ToastUtils.tipToast(getApplicationContext(), "请检查主题配置-7");
                        isDiyTheme = false;
                    }
                    // Rebuilds the JSON from only the seven validated fields, so any extra keys in
                    // the pasted text are dropped before saving.
                    if (isDiyTheme) {
                        JSONArray recordArray = new JSONArray();
                        JSONObject recordItem = new JSONObject();
                        JSONObject recordJson = new JSONObject();
                        try {
                            recordItem.put("mainColor", mainColorStr);
                            recordItem.put("mainBgColor", mainBgColorStr);
                            recordItem.put("btnTextColor", btnTextColorStr);
                            recordItem.put("mainTextColor", mainTextColorStr);
                            recordItem.put("bottomBtnTextColor", bottomBtnTextColorStr);
                            recordItem.put("btnStyle", btnStyleStr);
                            recordItem.put("themeColor", themeColorStr);
                            recordArray.put(recordItem);
                            recordJson.put("theme", recordArray);
                            // Kept in a field because the overwrite confirmation writes it later
                            // from inside a dialog callback.
                            themeStr = recordJson.toString();
                            File SetUpDir = new File(setUpDir);
                            if (!SetUpDir.exists()) {
                                if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                                    File userConfigFile = new File(setUpDir + "UserTheme.txt");
                                    // An existing UserTheme.txt is overwritten only after
                                    // confirmation. Either way, the new theme is read only on
                                    // restart.
                                    if (userConfigFile.exists()) {
                                        ColorDialog dialog = new ColorDialog(AllSetActivity.this);
                                        dialog.setTitle("文件已存在");
                                        dialog.setContentText("该操作会覆盖主题文件，请确认或取消");
                                        dialog.setColor("#212121");
                                        dialog.setPositiveListener("确认", dialog1 -> {
                                            dialog1.dismiss();
                                            boolean isSuccess = DiyUtils.writeTxtFile(userConfigFile, themeStr);
                                            if (isSuccess) {
                                                ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                                            } else {
                                                ToastUtils.tipToast(getApplicationContext(), "Overwrite failed!");
                                            }
                                        }).setNegativeListener("取消", dialog12 -> {
                                            dialog12.dismiss();
                                            ToastUtils.tipToast(getApplicationContext(), "Not Covered");
                                        }).show();
                                    } else {
                                        boolean isSuccess = DiyUtils.writeTxtFile(userConfigFile, themeStr);
                                        if (isSuccess) {
                                            ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                                        } else {
                                            ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                                        }
                                    }
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "Failed!");
                                }
                            } else {
                                File userConfigFile = new File(setUpDir + "UserTheme.txt");
                                if (userConfigFile.exists()) {
                                    ColorDialog dialog = new ColorDialog(AllSetActivity.this);
                                    dialog.setTitle("文件已存在");
                                    dialog.setContentText("该操作会覆盖主题文件，请确认或取消");
                                    dialog.setColor("#212121");
                                    dialog.setPositiveListener("确认", dialog1 -> {
                                        dialog1.dismiss();
                                        boolean isSuccess = DiyUtils.writeTxtFile(userConfigFile, themeStr);
                                        if (isSuccess) {
                                            ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                                        } else {
                                            ToastUtils.tipToast(getApplicationContext(), "Overwrite failed!");
                                        }
                                    }).setNegativeListener("取消", dialog12 -> {
                                        dialog12.dismiss();
                                        ToastUtils.tipToast(getApplicationContext(), "Not Covered");
                                    }).show();
                                } else {
                                    boolean isSuccess = DiyUtils.writeTxtFile(userConfigFile, themeStr);
                                    if (isSuccess) {
                                        ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "Save failed!");
                                    }
                                }
                            }

                        } catch (Exception e) {
                            ToastUtils.tipToast(getApplicationContext(), "保存配置文件失败");
                        }
                    }
                } catch (JSONException e) {
                    ToastUtils.tipToast(getApplicationContext(), "解析主题配置失败！");
                    isDiyTheme = false;
                }
            } else {
                ToastUtils.tipToast(getApplicationContext(), "读取剪切板失败！");
            }
        });

        /* 复制自定义主题文件*/
        set_exportDiyTheme.setOnClickListener(v -> {
            // Exports the saved theme by copying UserTheme.txt to the clipboard; the same text can
            // be pasted back through the import row.
            String fullPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/SetUp/";
            /*读取配置文件UserTheme.txt*/
            File SetUpDir = new File(fullPath);
            if (!SetUpDir.exists()) {
                if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                    File userConfigFile = new File(fullPath + "UserTheme.txt");
                    if (userConfigFile.exists()) {
                        try {
                            InputStream inputStream = new FileInputStream(userConfigFile);
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                            BufferedReader reader = new BufferedReader(inputStreamReader);
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            reader.close();
                            inputStreamReader.close();
                            inputStream.close();
                            // The read loop added a newline after the last line, and it is removed
                            // so the clipboard holds the file's text without that final newline.
                            clipText = sb.toString();
                            if (clipText.endsWith("\n")) clipText = clipText.substring(0, clipText.length() - 1);
                            DiyUtils.copyString(AllSetActivity.this, clipText);
                            ToastUtils.tipToast(getApplicationContext(), "Copied");
                        } catch (IOException e) {
                            ToastUtils.tipToast(getApplicationContext(), "Failed-读取主题文件失败");
                        }
                    } else {
                        ToastUtils.tipToast(getApplicationContext(), "未检测到主题文件");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "未检测到SetUp目录");
                }
            } else {
                File userConfigFile = new File(fullPath + "UserTheme.txt");
                if (userConfigFile.exists()) {
                    try {
                        InputStream inputStream = new FileInputStream(userConfigFile);
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        reader.close();
                        inputStreamReader.close();
                        inputStream.close();
                        clipText = sb.toString();
                        if (clipText.endsWith("\n")) clipText = clipText.substring(0, clipText.length() - 1);
                        DiyUtils.copyString(AllSetActivity.this, clipText);
                        ToastUtils.tipToast(getApplicationContext(), "Copied");
                    } catch (IOException e) {
                        ToastUtils.tipToast(getApplicationContext(), "Failed-读取主题文件失败");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "未检测到主题文件");
                }
            }
        });

        // Deletes UserTheme.txt after confirmation, which resets the theme on the next start.
        set_delDiyTheme.setOnClickListener(v -> {
            String fullPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/SetUp/";
            /*删除配置文件UserTheme.txt*/
            File SetUpDir = new File(fullPath);
            if (!SetUpDir.exists()) {
                if (SetUpDir.exists() || SetUpDir.mkdirs()) {
                    File userConfigFile = new File(fullPath + "UserTheme.txt");
                    if (userConfigFile.exists()) {
                        ColorDialog dialog = new ColorDialog(AllSetActivity.this);
                        dialog.setTitle("重置主题");
                        dialog.setContentText("该操作会删除自定义主题文件，\n请确认或取消");
                        dialog.setColor("#212121");
                        dialog.setPositiveListener("确认", dialog1 -> {
                            dialog1.dismiss();
                            try {
                                boolean isDelete = userConfigFile.delete();
                                if (isDelete) {
                                    if (userConfigFile.exists()) {
                                        ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                    } else {
                                        ToastUtils.tipToast(getApplicationContext(), "Success!");
                                    }
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                }
                                // The restart hint is shown after either outcome of the delete.
                                ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                            } catch (Exception e) {
                                ToastUtils.tipToast(getApplicationContext(), "处理失败！");
                            }
                        }).setNegativeListener("取消", dialog12 -> {
                            dialog12.dismiss();
                            ToastUtils.tipToast(getApplicationContext(), "Not Deleted");
                        }).show();
                    } else {
                        ToastUtils.tipToast(getApplicationContext(), "未检测到主题文件");
                    }
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "未检测到SetUp目录");
                }
            } else {
                File userConfigFile = new File(fullPath + "UserTheme.txt");
                if (userConfigFile.exists()) {
                    ColorDialog dialog = new ColorDialog(AllSetActivity.this);
                    dialog.setTitle("重置主题");
                    dialog.setContentText("该操作会删除自定义主题文件，\n请确认或取消");
                    dialog.setColor("#212121");
                    dialog.setPositiveListener("确认", dialog1 -> {
                        dialog1.dismiss();
                        try {
                            boolean isDelete = userConfigFile.delete();
                            if (isDelete) {
                                if (userConfigFile.exists()) {
                                    ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                                } else {
                                    ToastUtils.tipToast(getApplicationContext(), "Success!");
                                }
                            } else {
                                ToastUtils.tipToast(getApplicationContext(), "删除文件失败！");
                            }
                            ToastUtils.tipToast(getApplicationContext(), "重启应用即可生效!");
                        } catch (Exception e) {
                            ToastUtils.tipToast(getApplicationContext(), "处理失败！");
                        }
                    }).setNegativeListener("取消", dialog12 -> {
                        dialog12.dismiss();
                        ToastUtils.tipToast(getApplicationContext(), "Not Deleted");
                    }).show();
                } else {
                    ToastUtils.tipToast(getApplicationContext(), "未检测到主题文件");
                }
            }
        });

        // Reuses the shared web intent, overwriting its "jx" extra with the tutorial page.
        set_useTutorial.setOnClickListener(v -> {
            String iUrl = "https://bbs.creator.example/47.html";
            webIntent.putExtra("jx", iUrl);
            startActivity(webIntent);
        });

        /*检测更新*/
        set_checkUpdate.setOnClickListener(v -> {
            // Receives either the raw response body or the fixed failure sentence. That sentence
            // is compared exactly, so both sides must use the same text.
            final Handler handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(@NotNull Message msg) {
                    super.handleMessage(msg);
                    //处理子线程传递过来的消息
                    Bundle bundle = msg.getData();
                    String result = Objects.requireNonNull(bundle.get("content")).toString();
                    // Any other text must be JSON with "version", "date" and "url" strings, and
                    // anything else falls through to the parse-error toast.
                    if (result.equals("这位同学，该请求闭关修炼中、或已圆寂")) {
                        ToastUtils.tipToast(getApplicationContext(), "这位同学，该请求闭关修炼中、或已圆寂");
                    } else {
                        try {
                            JSONObject json = new JSONObject(result);
                            String version = json.getString("version");
                            String date = json.getString("date");
                            String url = json.getString("url");
                            String content = "Creator 最新版为：" + version + "\n\n已安装版本：" + localVersion;
                            // Versions are compared only for string equality, so any difference,
                            // including an older server version, offers the update link.
                            if (!localVersion.equals(version)) {
                                new PromptDialog(AllSetActivity.this)
                                        .setDialogType(PromptDialog.DIALOG_TYPE_INFO)
                                        .setAnimationEnable(true)
                                        .setTitleText(date)
                                        .setContentText(content)
                                        .setPositiveListener("更新", dialog1 -> {
                                            dialog1.dismiss();
                                            webIntent.putExtra("jx", url);
                                            startActivity(webIntent);
                                        }).show();
                            } else {
                                ToastUtils.tipToast(getApplicationContext(), "已安装最新版");
                            }
                        } catch (JSONException e) {
                            ToastUtils.tipToast(getApplicationContext(), "这位同学，处理返回数据出错");
                        }
                    }
                }
            };
            // The installed version is sent as the "v" query parameter, unescaped.
            String formatUrl = "https://creator.example/creator/update.php?v=" + localVersion;
            // DiyUtils.getAsync delivers its callbacks off the main thread, which is why both
            // paths post through the Handler.
            DiyUtils.getAsync(formatUrl, new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    //将结果存放到Message中
                    Bundle bundle = new Bundle();
                    bundle.putString("content", "这位同学，该请求闭关修炼中、或已圆寂");
                    Message message = new Message();
                    message.setData(bundle);
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // A response without a body makes requireNonNull throw inside the callback,
                    // and no message is then sent.
                    String result = Objects.requireNonNull(response.body()).string();
                    //将服务器返回的结果存放到Message中
                    Bundle bundle = new Bundle();
                    bundle.putString("content", result);
                    Message message = new Message();
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            });
        });

        // Same shared web intent as the tutorial row, pointed at the thanks page.
        set_thanksList.setOnClickListener(v -> {
            String iUrl = "https://bbs.creator.example/42.html";
            webIntent.putExtra("jx", iUrl);
            startActivity(webIntent);
        });

        // Launches an ACTION_VIEW intent on a custom URI scheme. If no installed app handles it,
        // startActivity throws and the catch shows a hint instead.
        set_joinGroup.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3DYOUR_GROUP_KEY")));
            } catch (Exception e) {
                ToastUtils.tipToast(getApplicationContext(), "请检查是否安装QQ");
            }
        });
    }

    /**
     * Reapplies the stored flags on return to the screen, since other activities can leave
     * different system UI visibility.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(option);
    }

    //自定义方法 从剪贴板粘贴
    private void pasteFromClip() {
        // Stores the first clip item's text in clipText, or an empty string when there is no clip
        // or it has no items.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip() && Objects.requireNonNull(cm.getPrimaryClip()).getItemCount() > 0) {
            // String.valueOf turns a null getText result, such as a non-text item, into the
            // literal "null".
            clipText = String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
        } else {
            clipText = "";
        }
    }

    //创建通知渠道
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String id, String name, int importance) {
        // Creating a channel that already exists with the same id just updates it, so calling this
        // on every screen setup is harmless.
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }
}
