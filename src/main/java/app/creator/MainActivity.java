/*
 * Runs the main editor screen of a writing app: an EditText for the current article, a
 * Markwon-rendered preview, and a button panel for files, stacks, export, theme and image upload.
 * onCreate calls loadTheme before the layout exists, then loadViews to bind and color the views,
 * then loadSettings to set folder paths under the app's external Documents directory, the default
 * title and the Markdown renderer, and then attaches one listener per button. Typing is autosaved
 * by textWatcher under articleCreateTime, the key shared by an article's Creator file and its
 * History and FlySave folders. isRendering selects which scroll view is visible, and many handlers
 * refuse to act in one of the two modes.
 */
package app.creator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.refactor.lib.colordialog.ColorDialog;
import cn.refactor.lib.colordialog.PromptDialog;

import io.noties.markwon.Markwon;
import io.noties.markwon.PrecomputedTextSetterCompat;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tasklist.TaskListPlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.image.gif.GifMediaDecoder;
import io.noties.markwon.image.svg.SvgMediaDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ScrollViewListener {
	// 是否自定义主题
	public static boolean isDiyTheme;
	// 悬浮便签服务是否已启动
	public static boolean noteService;
	/**
	 * True selects R.style.WhiteTheme and false selects R.style.DarkTheme; loadTheme and the theme
	 * toggle set it together with the colors.
	 */
	public static boolean isWhiteAlert;
	/**
	 * Starts true in loadTheme and is flipped by main_changeTheme, which then picks the white or
	 * the dark palette from the new value.
	 */
	public static boolean isDayMode;
	// 主背景色
	public static int mainBgColor;
	/**
	 * Raw color text from the theme JSON; it becomes mainBgColor only after ColorUtils.isHexColor
	 * accepts it in loadTheme.
	 */
	public static String mainBgColorStr;
	// 自动归档
	public static boolean isAutoGuiDang;
	// 图片格式
	public static boolean isJpgType;
	/**
	 * Either "jpg" or "png", chosen from isJpgType just before a long image is exported; the share
	 * and save-as steps build the file extension from it.
	 */
	public static String imgType;
	/**
	 * Parsed from the two characters of ImgType.txt in loadSettings, and set only when that text
	 * passes both digit checks.
	 */
	public static int imgQuality;
	// 免责许可
	public static boolean isAgreeExemption;
	// 超星模块
	// 是否已有超星账号密码
	public static boolean isHasFanYaAccount;
	// 是否可以使用超星Cookie
	public static boolean isCanUseCookie;
	/**
	 * The first 11 characters of the account input, which must be decimal digits before they are
	 * accepted.
	 */
	private static String fanyaAccount;
	/**
	 * Base64 text of the password, sent as-is in the login form; when reloaded from
	 * FanYaAccount.txt it is everything after the separator at index 11.
	 */
	private static String fanYaKey;
	/**
	 * name=value pairs from the last successful login, joined with "; " into the Cookie header of
	 * the upload request; stays null until a login succeeds.
	 */
	private static List<String> fanYaCookie;

	/**
	 * Text loaded while the preview was showing; the next preview toggle copies it into main_edit
	 * so editing resumes on that text.
	 */
	private String articleText;
	/**
	 * Set when an article is loaded straight into the preview; main_preview consumes it once and
	 * clears it.
	 */
	private boolean isFirstPreviewByMarkdown;
	/**
	 * Status bar and navigation bar color, set from the theme file, the fallback white or the
	 * day/night toggle.
	 */
	public static int mainColor;
	public static String mainColorStr;
	/**
	 * Drawable resource id used as the background of the three top buttons.
	 */
	public static int btnStyle;
	public static String btnStyleStr;
	public static String themeColorStr;
	public static int btnTextColor;
	public static String btnTextColorStr;
	public static int mainTextColor;
	public static String mainTextColorStr;
	public static int bottomBtnTextColor;
	public static String bottomBtnTextColorStr;
	/**
	 * Default title from ArticleName.txt; a title equal to it means the current article has not
	 * been named or picked from a list yet.
	 */
	public static String articleName;
	/**
	 * File-name key of the current article, normally a "yyyy-MM-dd HH:mm:ss" timestamp; opening an
	 * article from the article list sets it to that file's base name instead, so later autosaves
	 * overwrite the same file.
	 */
	public static String articleCreateTime;
	public static String creatorFolderPath;
	public static String downloadFolderPath;
	/**
	 * Counts scroll callbacks; the first one of a burst starts the two sampling timers and the
	 * second timer resets it to 0.
	 */
	private int touchNum;
	/**
	 * Scroll offset sampled 50 ms after a scroll burst starts.
	 */
	private int startScrollY;
	/**
	 * Scroll offset sampled 100 ms after a scroll burst starts, compared with startScrollY.
	 */
	private int endScrollY;
	/**
	 * Current stack directory ending in "/"; equal to stackRootFolderPath when no stack is chosen,
	 * and each pick in the folder dialog appends one more level.
	 */
	private String selectedStackFolderPath;
	private String stackRootFolderPath;
	private Button btnPaste;
	private Button btnCopy;
	private Button btnFlySave;
	private Button btnInsertPic;
	private Button btnAllHotKey;
	private RelativeLayout main_botLyt;
	private LinearLayout main_lyoutMenu;
	private Button main_topleft;
	TextView main_articlename;
	private EditText main_edit;
	/**
	 * True while the current article has had no non-empty text; it blocks creating another empty
	 * article and FlySave, and textWatcher clears it on the first non-empty edit.
	 */
	private boolean neverInput;
	private Button main_nowdate;
	private Button main_backTrack;
	private Button main_strnumber;
	private Button main_preview;
	private Button main_createStack;
	private ScrollView read_scroll;
	private TextView read_text;
	private Button main_sendfile;
	private Button main_fontsize;
	private Button main_floatNote;
	private Button main_guiDang;
	private Button main_changeTheme;
	private Button main_linespace;
	private Button main_articlelist;
	private Button main_del;
	private Button main_clean;
	private Button main_create;
	private Button main_setting;
	private ObservableScrollView main_scroll;
	/**
	 * App Documents "SetUp/" folder holding the theme JSON, the default title, the image format
	 * and the marker files whose presence turns features on.
	 */
	private String setUpFolderFilePath;
	private String artHisFilePath;
	private String artFlyFilePath;
	private String hisFileFolderPath;
	private String flyFileFolderPath;
	private String uselessFolderPath;
	/**
	 * Full path of the article last opened from the article list.
	 */
	private String articleRoute;
	/**
	 * True while the Markdown preview is showing instead of the editor.
	 */
	private boolean isRendering;
	private Markwon markwon;
	/**
	 * Scratch string reused by most handlers and by the network callbacks; its value only means
	 * something right after the step that set it.
	 */
	private String tempText;
	/**
	 * Background color passed to the long-image export so the rendered bitmap matches the panel
	 * color.
	 */
	private static int lyoutColor;
	/**
	 * Real display width in pixels, set in loadSettings and used as the width of the exported long
	 * image.
	 */
	private static int screenWidth;
	/**
	 * System UI visibility flags built once in onCreate and reapplied by lowKeyStatus after each
	 * dialog.
	 */
	private int option;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A theme has to be in place before super.onCreate and setContentView; loadTheme may
		// replace this one with the dark theme right after.
		setTheme(R.style.WhiteTheme);
		// Must run before loadViews, which reads the colors and the button style loadTheme sets.
		loadTheme();
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// Status and navigation bars take the theme's main color so they blend with the layout.
		getWindow().setStatusBarColor(mainColor);
		getWindow().setNavigationBarColor(mainColor);
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older devices get the flags
		// without dark status icons.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			option=getWindow().getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}else{
			option=getWindow().getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		lowKeyStatus();
		setContentView(R.layout.main);
		// Removes the window background, since the layout draws its own.
		getWindow().setBackgroundDrawable(null);
		// Needs setContentView above, because findViewById finds nothing before the layout is
		// inflated.
		loadViews();
		// A file handed in by another app runs loadSettings below at once; a second run would give it a new articleCreateTime.
		if(getIntent()==null||getIntent().getData()==null) getWindow().getDecorView().post(() -> loadSettings());
		// Attached before the external-file branch below, so the setText there also triggers an
		// autosave of the loaded text.
		main_edit.addTextChangedListener(textWatcher);
		main_scroll.setScrollViewListener(this);
		//外部应用跳转打开
		if(getIntent()!=null){
			Uri uri=getIntent().getData();
			if(uri!=null){
				loadSettings();
				String temp=uri.getPath();
				Objects.requireNonNull(temp);
				// Keeps the last path segment and strips its final extension, e.g. "/x/y/notes.md"
				// becomes "notes" and "a.b.txt" becomes "a.b".
				String articleName=temp.substring(temp.lastIndexOf("/")+1).replaceAll("\\.[^.]*$","");
				// On success the text is read back from the Creator file keyed by
				// articleCreateTime, which loadSettings set just above.
				if(DiyUtils.uriToFileApiQ(getApplicationContext(),uri)){
					String filePath=creatorFolderPath+articleCreateTime+".txt";
					try {
						InputStream instream = new FileInputStream(filePath);
						InputStreamReader inputreader = new InputStreamReader(instream);
						BufferedReader buffreader = new BufferedReader(inputreader);
						StringBuilder builder = new StringBuilder();
						String line;
						// readLine drops line terminators, so each line gets "\n" back and the
						// final one is trimmed below; "a\r\nb" becomes "a\nb", and a trailing
						// newline in the file is not kept.
						while ((line = buffreader.readLine()) != null) {
							builder.append(line);
							builder.append("\n");
						}
						buffreader.close();
						inputreader.close();
						instream.close();
						tempText = builder.toString();
						//分析文件末尾有无换行符
						if (tempText.endsWith("\n")) {
							tempText =tempText.substring(0,tempText.length()-1);
						}
						main_edit.setText(tempText);
						// Puts the caret at the end of the loaded text.
						main_edit.setSelection(tempText.length());
						DiyUtils.editTextDisplay(main_edit);
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							main_articlename.setText(articleName);
						},200);
					} catch (FileNotFoundException e) {
						ToastUtils.tipToast(getApplicationContext(),"The File Doesn't Found.");
					} catch (IOException e) {
						ToastUtils.tipToast(getApplicationContext(),"Failed - "+getIntent().getType());
					}
				}
			}
		}


		// A long press returns the stack selection to the root without checking any folder.
		main_topleft.setOnLongClickListener(view -> {
			hideHotKeyMenu();
			selectedStackFolderPath=stackRootFolderPath;
			ToastUtils.tipToast(getApplicationContext(), "已跳转到书堆根目录");
			return true;
		});

		// Opens a picker of the sub-folders of the selected stack; a pick appends the folder name,
		// so ".../Stacks/" plus "Novel" becomes ".../Stacks/Novel/", and picking again goes one
		// level deeper.
		main_topleft.setOnClickListener(view -> {
			hideHotKeyMenu();
			// A stack deleted outside the app would leave a stale path, so the selection falls
			// back to the root.
			if(!new File(selectedStackFolderPath).exists()) {
				selectedStackFolderPath = stackRootFolderPath;
				ToastUtils.tipToast(getApplicationContext(),"不存在该书堆");
			}else{
				List<String> folderNames=DiyUtils.getDirectoryName(selectedStackFolderPath,false);
				// Throws if the helper returns null instead of a list.
				String[] items=Objects.requireNonNull(folderNames).toArray(new String[folderNames.size()]);
				if(items.length==0){
					ToastUtils.tipToast(getApplicationContext(), "当前路径没有书堆");
				}else{
					// The keyboard is only hidden in edit mode, where main_edit can hold focus.
					if(!isRendering){
						DiyUtils.editTextHide(getApplicationContext(),main_edit);
					}
					AlertDialog.Builder selectFolder=new AlertDialog.Builder(this);
					// -1 starts the dialog with no item checked; choosing an item acts at once
					// without a confirm button.
					selectFolder.setSingleChoiceItems(items, -1, (dialog, which) -> {
						lowKeyStatus();
						selectedStackFolderPath=selectedStackFolderPath+items[which]+"/";
						dialog.dismiss();
						ToastUtils.tipToast(getApplicationContext(),"Selected : "+items[which]);
					});
					selectFolder.show();
				}
			}
		});

		main_articlename.setOnLongClickListener(view -> {
			hideHotKeyMenu();
			if(!isRendering){
				DiyUtils.editTextHide(getApplicationContext(),main_edit);
			}
			// CommomDialog.inputStr is a static slot shared by every CommomDialog, so it is
			// cleared first to keep stale input from another dialog out of this one.
			CommomDialog.inputStr=null;
			CommomDialog dialog=new CommomDialog(this,R.style.dialog,"标题",new CommomDialog.OnCloseListener() {
				@Override
				public void onClickCancel(Dialog dialog) {
					CommomDialog.inputStr=null;
					dialog.dismiss();
					lowKeyStatus();
				}

				@Override
				public void onClickSubmit(Dialog dialog) {
					dialog.dismiss();
					if(CommomDialog.inputStr!=null){
						tempText=CommomDialog.inputStr;
						// A title needs at least 3 characters: "ab" is rejected and "abc"
						// accepted. Renaming changes only the label; files stay keyed by
						// articleCreateTime.
						if(tempText.length()>2){
							CommomDialog.inputStr=null;
							main_articlename.setText(tempText);
							ToastUtils.tipToast(getApplicationContext(),"已命名文章标题");
						}else{
							ToastUtils.tipToast(getApplicationContext(),"标题文字长度应大于2");
						}
					}
				}
			});
			dialog.setTitle("填写文章标题").show();
			return true;
		});

		// Opens an article from the selected stack; with no stack chosen it prompts and opens the
		// stack picker through main_topleft instead.
		main_articlename.setOnClickListener(view -> {
			hideHotKeyMenu();
			DiyUtils.editTextHide(getApplicationContext(),main_edit);
			if (selectedStackFolderPath.equals(stackRootFolderPath)){
				ToastUtils.tipToast(getApplicationContext(),"请选择书堆位置");
				main_topleft.performClick();
			}else if(!new File(selectedStackFolderPath).exists()) {
				selectedStackFolderPath = stackRootFolderPath;
				ToastUtils.tipToast(getApplicationContext(),"不存在该书堆");
			}else {
				List<String> txtNames=DiyUtils.getFilesAllName(selectedStackFolderPath,false);
				String[] items=Objects.requireNonNull(txtNames).toArray(new String[txtNames.size()]);
				if(items.length==0){
					ToastUtils.tipToast(getApplicationContext(), "当前书堆为空");
				}else {
					AlertDialog.Builder selectStack=new AlertDialog.Builder(this);
					selectStack.setSingleChoiceItems(items, -1, (dialog, which) -> {
						lowKeyStatus();
						String filePath=selectedStackFolderPath+items[which];
						try {
							InputStream instream = new FileInputStream(filePath);
							InputStreamReader inputreader = new InputStreamReader(instream);
							BufferedReader buffreader = new BufferedReader(inputreader);
							StringBuilder builder = new StringBuilder();
							String line;
							while ((line = buffreader.readLine()) != null) {
								builder.append(line);
								builder.append("\n");
							}
							buffreader.close();
							inputreader.close();
							instream.close();
							tempText = builder.toString();
							//分析文件末尾有无换行符
							if (tempText.endsWith("\n")) {
								tempText =tempText.substring(0,tempText.length()-1);
							}
							// The loaded text gets a fresh key, so autosave writes a new Creator
							// file rather than touching the stack file, which changes only through
							// archiving under the same title.
							articleCreateTime=DiyUtils.getDateString(System.currentTimeMillis()
									,"yyyy-MM-dd HH:mm:ss");
							// The title becomes the file name without extension, so archiving
							// writes back to the same stack file.
							main_articlename.setText(items[which].replaceAll("\\.[^.]*$",""));
							// In preview the text is rendered directly and kept in articleText;
							// main_edit is not set, so no autosave runs until the preview is left.
							if(isRendering){
								markwon.setMarkdown(read_text, tempText);
								articleText=tempText;
								isFirstPreviewByMarkdown=true;
							}else{
								// Restarts scroll-burst counting for the new text.
								touchNum=0;
								main_edit.setText(tempText);
								main_edit.setSelection(tempText.length());
								DiyUtils.editTextDisplay(main_edit);
							}
						} catch (FileNotFoundException e) {
							ToastUtils.tipToast(getApplicationContext(),"The File Doesn't Found.");
						} catch (IOException e) {
							ToastUtils.tipToast(getApplicationContext(),"Failed");
						}
						dialog.dismiss();
					});
					selectStack.show();
				}
			}
		});

		// Toggles between editor and preview; the first toggle after loading into the preview
		// copies articleText into main_edit so the loaded text is what gets edited.
		main_preview.setOnClickListener(view -> {
			hideHotKeyMenu();
			lowKeyStatus();
			if(isFirstPreviewByMarkdown){
				isFirstPreviewByMarkdown=false;
				tempText=articleText;
				main_edit.setText(tempText);
			}else {
				// Otherwise the current editor text is what gets rendered.
				tempText=main_edit.getText().toString();
			}
			if(!isRendering){
				DiyUtils.editTextHide(getApplicationContext(),main_edit);
				main_scroll.setVisibility(View.GONE);
				read_scroll.setVisibility(View.VISIBLE);
				markwon.setMarkdown(read_text, tempText);
				main_preview.setText("编辑");
			}else{
				read_scroll.setVisibility(View.GONE);
				main_scroll.setVisibility(View.VISIBLE);
				DiyUtils.editTextDisplay(main_edit);
				// Reapplies the caret at its current start so the editor keeps its position after
				// being shown again.
				main_edit.setSelection(main_edit.getSelectionStart());
				main_preview.setText("预览");
			}
			// Flipped only after the views are switched, since both branches test the old value.
			isRendering=!isRendering;
		});

		btnPaste.setOnClickListener(view -> {
			hideHotKeyMenu();
			if(isRendering){
				ToastUtils.tipToast(getApplicationContext(),"切换至编辑模式以粘贴文字");
			}else {
				// Inserts the clipboard text at the caret start; selected text is not replaced.
				main_edit.getText().insert(main_edit.getSelectionStart(), DiyUtils.clipStr(this));
			}
		});

		btnCopy.setOnClickListener(view -> {
			hideHotKeyMenu();
			if(isRendering){
				ToastUtils.tipToast(getApplicationContext(),"切换至编辑模式以复制正文");
			}else {
				tempText=main_edit.getText().toString();
				if(tempText.length()>0){
					DiyUtils.copyString(getApplicationContext(),tempText);
					ToastUtils.tipToast(getApplicationContext(),"已复制正文");
				}else{
					ToastUtils.tipToast(getApplicationContext(),"需复制内容为空");
				}
			}
		});

		// A long press copies the title instead of the body, and works in either mode.
		btnCopy.setOnLongClickListener(view -> {
			hideHotKeyMenu();
			tempText=main_articlename.getText().toString();
			if(tempText.length()>0){
				DiyUtils.copyString(getApplicationContext(),tempText);
				ToastUtils.tipToast(getApplicationContext(),"已复制标题");
			}else{
				ToastUtils.tipToast(getApplicationContext(),"需复制内容为空");
			}
			return true;
		});

		// Upload runs as a chain of gates: disclaimer accepted, storage permission, saved account,
		// login cookie, then the system picker. A gate that is not met starts its own step, and
		// after that step the button has to be pressed again, except after a successful login,
		// which re-clicks it.
		btnInsertPic.setOnClickListener(view -> {
			hideHotKeyMenu();
			if(!isRendering){
				DiyUtils.editTextHide(getApplicationContext(),main_edit);
			}
			if(isAgreeExemption){
				if(ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
					if(isHasFanYaAccount){
						try {
							// The account file is re-read each time so a file saved earlier, even
							// by another run, gets loaded.
							InputStream instream = new FileInputStream(new File(getFilesDir(),"FanYaAccount.txt"));
							InputStreamReader inputreader = new InputStreamReader(instream);
							BufferedReader buffreader = new BufferedReader(inputreader);
							StringBuilder builder = new StringBuilder();
							String line;
							while ((line = buffreader.readLine()) != null) {
								builder.append(line);
								builder.append("\n");
							}
							buffreader.close();
							inputreader.close();
							instream.close();
							tempText = builder.toString();
							//分析文件末尾有无换行符
							if (tempText.endsWith("\n")) {
								tempText =tempText.substring(0,tempText.length()-1);
							}
							// Expects 11 digits, one separator, then the key: "12345678901&abc="
							// gives account "12345678901" and key "abc="; anything 12 characters
							// or shorter is rejected.
							if(tempText.length()>12&&ColorUtils.isDecNum(tempText.substring(0,11))){
								isHasFanYaAccount=true;
								fanyaAccount=tempText.substring(0,11);
								fanYaKey=tempText.substring(12);
							}else{
								Log.e(TAG,"Failed-读取超星账号密码失败");
								isHasFanYaAccount=false;
							}
						} catch (IOException e) {
							Log.e(TAG,"Failed-读取超星账号密码失败");
							isHasFanYaAccount=false;
						}
					}
					if(isHasFanYaAccount){
						// isCanUseCookie is static and not reset by loadTheme, so a cookie from an
						// earlier login in the same process is reused.
						if(isCanUseCookie){
							//直接调用系统文件选择
							openSystemFile();
						}else{
							//获取Cookie
							getFanYaCookie();
						}
					}else{
						//获取用户账号密码
						inputFanYaAccount();
					}
				}else{
					PromptDialog promptDialog=new PromptDialog(this);
					promptDialog.setDialogType(PromptDialog.DIALOG_TYPE_INFO)
							.setAnimationEnable(true)
							.setTitleText("授予存储权限")
							.setContentText("该权限用于选取图片，拒绝授权会导致无法选取")
							.setPositiveListener("OK", dialog -> {
								dialog.dismiss();
								ToastUtils.tipToast(getApplicationContext(),"请授予存储权限");
								// The button has to be pressed again after the permission is
								// granted.
								ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
								lowKeyStatus();
							})
							.show();
				}
			}else{
				ColorDialog imgToolDialog=new ColorDialog(this);
				imgToolDialog.setTitle("免责许可");
				imgToolDialog.setContentText("1. 调用超星平台公众接口\n2. 不保证图床接口可用性\n3. 不保证图片链接有效期\n4. 注意做好本地图片备份\n5. 传后无法删除云端图片");
				imgToolDialog.setColor("#212121");
				imgToolDialog.setPositiveListener("同意", dialog -> {
					dialog.dismiss();
					lowKeyStatus();
					try {
						// Acceptance is kept as the marker file AgreeExemption.txt; loadSettings
						// treats its existence as consent on the next start.
						if(new File(setUpFolderFilePath).exists()||new File(setUpFolderFilePath).mkdirs()){
							String fileContent="该文件用于记录用户对图床功能的免责许可";
							if(DiyUtils.writeTxtFile(new File(setUpFolderFilePath+"AgreeExemption.txt"),fileContent)){
								ToastUtils.tipToast(getApplicationContext(),"Freedom Is Endless");
								isAgreeExemption=true;
							}else{
								ToastUtils.tipToast(getApplicationContext(),"Save Failed");
							}
						}else {
							ToastUtils.tipToast(getApplicationContext(),"Failed");
						}
					}catch (Exception e){
						ToastUtils.tipToast(getApplicationContext(),"保存免责许可失败");
					}
				}).setNegativeListener("取消", dialog -> {
					dialog.dismiss();
					lowKeyStatus();
				}).show();
			}
		});

		// A long press reads the clipboard and opens WebActivity with a URL taken either from a
		// Markdown link or from plain text starting with "http".
		btnInsertPic.setOnLongClickListener(view -> {
			hideHotKeyMenu();
			if(!isRendering){
				DiyUtils.editTextHide(getApplicationContext(),main_edit);
			}
			tempText=DiyUtils.clipStr(this);
			if(tempText.length()<4){
				ToastUtils.tipToast(getApplicationContext(),"请检查剪切板内容");
			}else{
				if((tempText.startsWith("!")&&tempText.contains("]("))||tempText.contains("](")||tempText.startsWith("http")){
					if(tempText.startsWith("!")||tempText.contains("](")){
						tempText= tempText.substring(tempText.indexOf("](")+2,tempText.length()-1);
					}
					Intent webIntent = new Intent(getApplicationContext(), WebActivity.class);
					webIntent.putExtra("jx",tempText);
					startActivity(webIntent);
				}else{
					ToastUtils.tipToast(getApplicationContext(),"请检查剪切板内容");
				}
			}
			return true;
		});

		btnAllHotKey.setOnClickListener(view -> {
			if(main_lyoutMenu.getVisibility()==View.GONE){
				if(!isRendering){
					DiyUtils.editTextHide(getApplicationContext(),main_edit);
					// Making the editor unfocusable keeps the keyboard from reopening while the
					// panel is up; hideHotKeyMenu undoes this.
					main_edit.setFocusable(false);
					main_edit.setFocusableInTouchMode(false);
				}
				btnAllHotKey.setText("收拢");
				// The panel appears 200 ms later, after the keyboard has had time to close.
				new Handler(Looper.getMainLooper()).postDelayed(() ->
					main_lyoutMenu.setVisibility(View.VISIBLE)
				,200);
			}else{
				btnAllHotKey.setText("面板");
				main_lyoutMenu.setVisibility(View.GONE);
				if(!isRendering){
					main_edit.setFocusable(true);
					main_edit.setFocusableInTouchMode(true);
					main_edit.requestFocus();
				}
			}
		});

		main_clean.setOnClickListener(view -> {
			// With empty text textWatcher saves nothing, so the saved files keep the previous
			// content.
			main_edit.setText("");
			read_text.setText("");
			if(isRendering){
				// Leaves the preview through its own toggle so the view switch and button label
				// stay in step.
				main_preview.performClick();
			}
			hideHotKeyMenu();
			DiyUtils.editTextDisplay(main_edit);
			ToastUtils.tipToast(getApplicationContext(),"已清空");
		});


		main_create.setOnClickListener(view -> {
			hideHotKeyMenu();
			//存在空文章时不再新建
			if(neverInput){
				ToastUtils.tipToast(getApplicationContext(),"已存在空文章");
			}else{
				// A new key starts a new set of Creator, History and FlySave files for the next
				// text typed.
				articleCreateTime=DiyUtils.getDateString(System.currentTimeMillis()
						,"yyyy-MM-dd HH:mm:ss");
				main_edit.setText("");
				read_text.setText("");
				main_articlename.setText(articleName);
				// Switches back to the editor directly instead of calling main_preview, which
				// could copy articleText back into the cleared editor.
				if(isRendering){
					read_scroll.setVisibility(View.GONE);
					main_scroll.setVisibility(View.VISIBLE);
					DiyUtils.editTextDisplay(main_edit);
					main_preview.setText("预览");
					isRendering=!isRendering;
				}
				neverInput=true;
			}
		});

		main_setting.setOnClickListener(view -> {
			hideHotKeyMenu();
			DiyUtils.editTextHide(getApplicationContext(),main_edit);
			startActivity(new Intent(getApplicationContext(), AllSetActivity.class));
		});

		// Stores a manual snapshot under FlySave/<articleCreateTime>/ named by the current
		// milliseconds, so each press adds a file and none are overwritten.
		btnFlySave.setOnClickListener(view -> {
			hideHotKeyMenu();
			if(neverInput){
				ToastUtils.tipToast(getApplicationContext(),"从未编辑当前文章");
			}else {
				if(isRendering) {
					ToastUtils.tipToast(getApplicationContext(),"切换至编辑模式以存储正文");
				}else{
					tempText=main_edit.getText().toString();
					boolean saveSuccess=false;
					if(new File(flyFileFolderPath).exists()||new File(flyFileFolderPath).mkdirs()){
						artFlyFilePath=flyFileFolderPath+articleCreateTime+"/";
						File artFlyFile=new File(artFlyFilePath);
						if(artFlyFile.exists()||artFlyFile.mkdirs()){
							saveSuccess=true;
						}else {
							ToastUtils.tipToast(getApplicationContext(),"Auto Save Failed");
						}
					}else {
						ToastUtils.tipToast(getApplicationContext(),"FlySave目录创建失败");
					}
					if(saveSuccess){
						if(DiyUtils.writeTxtFile(new File(artFlyFilePath+System.currentTimeMillis()+".txt"),tempText)){
							ToastUtils.tipToast(getApplicationContext(),"Saved");
						}else{
							ToastUtils.tipToast(getApplicationContext(),"Auto Save Failed");
						}
					}
				}
			}
		});

		// Lists the Creator files; picking one makes its base name both the title and
		// articleCreateTime, so later edits overwrite that file and its History folder.
		main_articlelist.setOnClickListener(view -> {
			hideHotKeyMenu();
			// A failed creation is only reported; the listing below still runs and finds nothing.
			if (!new File(creatorFolderPath).exists() && !new File(creatorFolderPath).mkdirs()) {
				ToastUtils.tipToast(getApplicationContext(), "Creator目录创建失败");
			}
			List<String> txtNames=DiyUtils.getFilesAllName(creatorFolderPath,true);
			String[] items=Objects.requireNonNull(txtNames).toArray(new String[txtNames.size()]);
			if(items.length==0){
				ToastUtils.tipToast(getApplicationContext(), "当前路径没有文章");
			}else{
				DiyUtils.editTextHide(getApplicationContext(),main_edit);
				AlertDialog.Builder selectFolder=new AlertDialog.Builder(this);
				selectFolder.setSingleChoiceItems(items, -1, (dialog, which) -> {
					lowKeyStatus();
					dialog.dismiss();
					articleRoute=creatorFolderPath+"/"+items[which];
					main_articlename.setText(items[which].replaceAll("\\.[^.]*$",""));
					articleCreateTime=main_articlename.getText().toString();
					try {
						InputStream instream = new FileInputStream(articleRoute);
						InputStreamReader inputreader = new InputStreamReader(instream);
						BufferedReader buffreader = new BufferedReader(inputreader);
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = buffreader.readLine()) != null) {
							builder.append(line);
							builder.append("\n");
						}
						buffreader.close();
						inputreader.close();
						instream.close();
						tempText = builder.toString();
						//分析文件末尾有无换行符
						if (tempText.endsWith("\n")) {
							tempText =tempText.substring(0,tempText.length()-1);
						}
						if(isRendering){
							markwon.setMarkdown(read_text, tempText);
							articleText=tempText;
							isFirstPreviewByMarkdown=true;
						}else{
							main_edit.setText(tempText);
							DiyUtils.editTextDisplay(main_edit);
							main_edit.setSelection(tempText.length());
						}
					} catch (FileNotFoundException e) {
						ToastUtils.tipToast(getApplicationContext(),"The File Doesn't Found.");
					} catch (IOException e) {
						ToastUtils.tipToast(getApplicationContext(),"Failed");
					}
				});
				selectFolder.show();
			}
		});

		// Creates a folder directly under the stack root, not inside the selected stack; a false
		// result from mkdirs is reported as invalid input.
		main_createStack.setOnClickListener(view -> {
			hideHotKeyMenu();
			DiyUtils.editTextHide(getApplicationContext(),main_edit);
			CommomDialog.inputStr=null;
			CommomDialog dialog=new CommomDialog(this,R.style.dialog,"书堆",new CommomDialog.OnCloseListener() {
				@Override
				public void onClickCancel(Dialog dialog) {
					dialog.dismiss();
					CommomDialog.inputStr=null;
					lowKeyStatus();
				}

				@Override
				public void onClickSubmit(Dialog dialog) {
					dialog.dismiss();
					if(CommomDialog.inputStr!=null){
						if (new File(stackRootFolderPath+CommomDialog.inputStr+"/").exists()){
							ToastUtils.tipToast(getApplicationContext(),"已存在该书堆 : "+CommomDialog.inputStr);
						}else{
							if (new File(stackRootFolderPath+CommomDialog.inputStr+"/").mkdirs()){
								ToastUtils.tipToast(getApplicationContext(),"已创建该书堆 : "+CommomDialog.inputStr);
							}else{
								ToastUtils.tipToast(getApplicationContext(),"非法输入 : "+CommomDialog.inputStr);
							}
						}
					}
					CommomDialog.inputStr=null;
				}
			});
			dialog.setTitle("创建书堆目录").show();
		});

		// A long press removes the current article from the selected stack: the text is first
		// written to Useless/"<time> <title>.txt", and the stack file is deleted only if that copy
		// was saved.
		main_del.setOnLongClickListener(view -> {
			hideHotKeyMenu();
			if(selectedStackFolderPath.equals(stackRootFolderPath)){
				ToastUtils.tipToast(getApplicationContext(),"请选择书堆位置");
			}else{
				if(isRendering) {
					ToastUtils.tipToast(getApplicationContext(),"切换至编辑模式以移除归档文章");
				}else {
					tempText = main_articlename.getText().toString();
					String originRoute = selectedStackFolderPath + tempText + ".txt";
					// The title names the stack file, so an unnamed article or a title with no
					// file there is refused.
					if (tempText.equals(articleName) || !new File(originRoute).exists()) {
						ToastUtils.tipToast(getApplicationContext(), "请先从列表中选择一篇文章");
					} else {
						String time = DiyUtils.getDateString(System.currentTimeMillis(),
								"yyyy-MM-dd HH:mm:ss");
						String flyBackupRoute = uselessFolderPath + time + " " + tempText + ".txt";
						try {
							InputStream instream = new FileInputStream(originRoute);
							InputStreamReader inputreader = new InputStreamReader(instream);
							BufferedReader buffreader = new BufferedReader(inputreader);
							StringBuilder builder = new StringBuilder();
							String line;
							while ((line = buffreader.readLine()) != null) {
								builder.append(line);
								builder.append("\n");
							}
							buffreader.close();
							inputreader.close();
							instream.close();
							tempText = builder.toString();
							//分析文件末尾有无换行符
							if (tempText.endsWith("\n")) {
								tempText = tempText.substring(0, tempText.length() - 1);
							}
							if (DiyUtils.writeTxtFile(new File(flyBackupRoute), tempText)) {
								if (new File(originRoute).delete()) {
									main_articlename.setText(articleName);
									articleCreateTime = DiyUtils.getDateString(System.currentTimeMillis(),
											"yyyy-MM-dd HH:mm:ss");
									// After removal the screen starts a fresh, empty article with
									// a new key.
									neverInput = true;
									main_edit.setText("");
									read_text.setText("");
									// Re-checked because delete returning true is reported, then
									// confirmed against the file system.
									if (new File(originRoute).exists()) {
										ToastUtils.tipToast(getApplicationContext(), "Failed-移除归档文章失败");
									} else {
										ToastUtils.tipToast(getApplicationContext(), "已移除该归档文章");
									}
								} else {
									ToastUtils.tipToast(getApplicationContext(), "Failed-删除文件失败");
								}
							} else {
								ToastUtils.tipToast(getApplicationContext(), "Failed-创建备份文件失败");
							}
						} catch (FileNotFoundException e) {
							ToastUtils.tipToast(getApplicationContext(), "The File doesn't found.");
						} catch (IOException e) {
							ToastUtils.tipToast(getApplicationContext(), "Error-移除归档文章失败");
						}
					}
				}
			}
			return true;
		});

		//删除区分移除归档
		main_del.setOnClickListener(view -> {
			// Deletes a Creator article: the History and FlySave folders and the text are copied
			// into Useless/<title>/ first, then the originals are removed, all looked up by the
			// title, which matches their key when the article came from the article list.
			hideHotKeyMenu();
			tempText=main_articlename.getText().toString();
			File artFile=new File(creatorFolderPath+tempText+".txt");
			if(tempText.equals(articleName)||!artFile.exists()){
				ToastUtils.tipToast(getApplicationContext(),"请先从列表中选择一篇文章");
			}else {
				artHisFilePath = hisFileFolderPath + tempText+ "/";
				artFlyFilePath = flyFileFolderPath + tempText+ "/";
				String artUselessFilePath = uselessFolderPath+tempText+ "/"+ tempText+ ".txt";
				String artUselessHisFilePath = uselessFolderPath+tempText+ "/History/";
				String artUselessFlyFilePath = uselessFolderPath+tempText+ "/FlySave/";
				boolean isCopied = true;
				if (new File(artHisFilePath).exists()) {
					isCopied = CopyUtils.copy(artHisFilePath, artUselessHisFilePath);
				}
				if (new File(artFlyFilePath).exists()) {
					// copy runs before the && so the FlySave copy is tried even when the History
					// copy failed, while either failure still clears isCopied.
					isCopied = CopyUtils.copy(artFlyFilePath, artUselessFlyFilePath) && isCopied;
				}
				// Nothing is deleted unless its copy in Useless/ was saved.
				if (!isCopied) {
					ToastUtils.tipToast(getApplicationContext(), "Save Failed");
					return;
				}
				if (artFile.exists()) {
					try {
						InputStream instream = new FileInputStream(creatorFolderPath+tempText+".txt");
						InputStreamReader inputreader = new InputStreamReader(instream);
						BufferedReader buffreader = new BufferedReader(inputreader);
						StringBuilder builder = new StringBuilder();
						String line;
						while ((line = buffreader.readLine()) != null) {
							builder.append(line);
							builder.append("\n");
						}
						buffreader.close();
						inputreader.close();
						instream.close();
						tempText = builder.toString();
						//分析文件末尾有无换行符
						if (tempText.endsWith("\n")) {
							tempText =tempText.substring(0,tempText.length()-1);
						}
						// Stops before anything is deleted when the text copy fails.
						if (!DiyUtils.writeTxtFile(new File(artUselessFilePath), tempText)) {
							ToastUtils.tipToast(getApplicationContext(), "Save Failed");
							return;
						}
					} catch (FileNotFoundException e) {
						ToastUtils.tipToast(getApplicationContext(),"The File Doesn't Found.");
					} catch (IOException e) {
						ToastUtils.tipToast(getApplicationContext(),"Failed");
					}
				}
				// || short-circuits, so when the History deletion fails FlySave is not tried; if
				// either folder remains, both deletions are tried once more.
				if(!Deleteutils.deleteLocal(new File(artHisFilePath))||!Deleteutils.deleteLocal(new File(artFlyFilePath))){
					if(new File(artHisFilePath).exists()||new File(artFlyFilePath).exists()){
						if(!Deleteutils.deleteLocal(new File(artHisFilePath))||!Deleteutils.deleteLocal(new File(artFlyFilePath))){
							ToastUtils.tipToast(getApplicationContext(),"删除文件夹失败");
						}
					}
				}
				if (artFile.exists()) {
					if (artFile.delete()) {
						main_articlename.setText(articleName);
						articleCreateTime=DiyUtils.getDateString(System.currentTimeMillis()
								,"yyyy-MM-dd HH:mm:ss");
						neverInput=true;
						main_edit.setText("");
						read_text.setText("");
						if (artFile.exists()) {
							ToastUtils.tipToast(getApplicationContext(), "删除文件失败");
						}else{
							ToastUtils.tipToast(getApplicationContext(),"success");
						}
					}else {
						ToastUtils.tipToast(getApplicationContext(), "删除文件失败");
					}
				}
				// Returns to the editor so the emptied article shows in edit mode.
				if(isRendering){
					main_preview.performClick();
				}
				DiyUtils.editTextDisplay(main_edit);
			}
		});

		// Exports for sharing into the app's SendFile folder: in preview mode the rendered page
		// becomes one long image, in edit mode the text becomes a .txt file.
		main_sendfile.setOnClickListener(view -> {
			hideHotKeyMenu();
			if (main_articlename.getText().toString().equals(articleName)) {
				ToastUtils.tipToast(getApplicationContext(),"请设置文件名");
				// Sends the user to the title dialog, because the title becomes the export file
				// name.
				main_articlename.performLongClick();
			} else {
				boolean SendFile = false;
				String sendFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/SendFile/";
				if (new File(sendFolderPath).exists() || new File(sendFolderPath).mkdirs()) {
					SendFile = true;
				} else {
					ToastUtils.tipToast(getApplicationContext(), "SendFile目录创建失败");
				}
				if (SendFile) {
					String finishName = main_articlename.getText().toString();
					//导出图片
					if (isRendering) {
						//导出方式
						if(isJpgType){
							imgType="jpg";
						}else{
							imgType="png";
						}
						// Draws the whole preview scroll content at screen width on the panel
						// color, not only the visible part.
						Bitmap bitmap=DiyUtils.getScrollViewBitmap(read_scroll,screenWidth,lyoutColor);
						if(DiyUtils.savePhotoToSDCard(bitmap,sendFolderPath,finishName)){
							ColorDialog pictureDialog=new ColorDialog(this);
							pictureDialog.setTitle("已生成长图");
							pictureDialog.setContentText("Tips : 另存后可在其他应用使用");
							pictureDialog.setColor("#212121");
							pictureDialog.setPositiveListener("发送", dialog -> {
								dialog.dismiss();
								lowKeyStatus();
								shareFile(sendFolderPath,finishName,"."+imgType);
							}).setNegativeListener("另存", dialog -> {
								dialog.dismiss();
								// Save-as copies the image to a shared Creator folder on primary
								// storage, which needs the storage permission first.
								if(ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
									lowKeyStatus();
									if (new File("/storage/emulated/0/Creator/").exists() || new File("/storage/emulated/0/Creator/").mkdirs()) {
										boolean isCopied=CopyUtils.copyFile(sendFolderPath+finishName+"."+imgType,"/storage/emulated/0/Creator/"+finishName+"."+imgType);
										if(isCopied&&new File("/storage/emulated/0/Creator/"+finishName+"."+imgType).exists()){
											ToastUtils.tipToast(getApplicationContext(),"success");
											// Passes the copied path and its MIME type from the
											// extension, e.g. "png" gives "image/png", to
											// MediaScanner.
											new MediaScanner(this).scanFiles(new String[] {"/storage/emulated/0/Creator/"+finishName+"."+imgType}, new String[] {MimeTypeMap.getSingleton().getMimeTypeFromExtension(imgType)});
										}else{
											ToastUtils.tipToast(getApplicationContext(),"failed");
										}
									}else {
										ToastUtils.tipToast(getApplicationContext(),"外部存储目录创建失败");
									}
								}else{
									PromptDialog promptDialog=new PromptDialog(this);
									promptDialog.setDialogType(PromptDialog.DIALOG_TYPE_INFO)
											.setAnimationEnable(true)
											.setTitleText("授予存储权限")
											.setContentText("该权限用于另存图片，拒绝授权会导致无法另存")
											.setPositiveListener("OK", dialog1 -> {
												dialog1.dismiss();
												ToastUtils.tipToast(getApplicationContext(),"请授予存储权限");
												ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
												lowKeyStatus();
											})
											.show();
								}
							}).show();
						}else{
							PromptDialog promptDialog=new PromptDialog(this);
							promptDialog.setDialogType(PromptDialog.DIALOG_TYPE_WRONG)
									.setAnimationEnable(true)
									.setTitleText("导出失败")
									.setContentText("导出失败，请联系开发者进行反馈")
									.setPositiveListener("确定", dialog -> {
										dialog.dismiss();
										try {
											// Opens a chat link through a custom URL scheme; if no
											// app handles it, the catch shows a toast.
											Intent contactDeveloper = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin="+"123456789"));
											startActivity(contactDeveloper);
										}catch(Exception e){
											ToastUtils.tipToast(getApplicationContext(),"请检查是否安装QQ");
										}
									})
									.show();
						}
					} else {
						//导出文章
						tempText=main_edit.getText().toString();
						// The text goes through a file because shareFile sends a file URI, not raw
						// text.
						if(DiyUtils.writeTxtFile(new File(sendFolderPath+finishName+".txt"),tempText)){
							DiyUtils.editTextHide(getApplicationContext(),main_edit);
							shareFile(sendFolderPath,finishName,".txt");
						}else{
							ToastUtils.tipToast(getApplicationContext(), "导出失败");
						}
					}
				}
			}

		});

		// A long press exports the editor text as a .md file, so it needs edit mode.
		main_sendfile.setOnLongClickListener(view -> {
			hideHotKeyMenu();
			if (main_articlename.getText().toString().equals(articleName)) {
				ToastUtils.tipToast(getApplicationContext(),"请设置文件名");
				main_articlename.performLongClick();
			} else if (isRendering) {
				ToastUtils.tipToast(getApplicationContext(), "切换至编辑模式以导出文章");
			} else {
				boolean SendFile = false;
				String sendFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/SendFile/";
				if (new File(sendFolderPath).exists() || new File(sendFolderPath).mkdirs()) {
					SendFile = true;
				} else {
					ToastUtils.tipToast(getApplicationContext(), "SendFile目录创建失败");
				}
				if (SendFile) {
					String finishName = main_articlename.getText().toString();
					tempText=main_edit.getText().toString();
					if(DiyUtils.writeTxtFile(new File(sendFolderPath+finishName+".md"),tempText)){
						DiyUtils.editTextHide(getApplicationContext(),main_edit);
						shareFile(sendFolderPath,finishName,".md");
					}else{
						ToastUtils.tipToast(getApplicationContext(), "导出失败");
					}
				}
			}
			return  true;
		});

		main_fontsize.setOnClickListener(view -> {
			hideHotKeyMenu();
			if (isRendering) {
				ToastUtils.tipToast(getApplicationContext(),"预览模式不应调整字号");
			} else {
				DiyUtils.editTextHide(getApplicationContext(),main_edit);
				ColorDialog daXiaoDialog=new ColorDialog(this);
				daXiaoDialog.setTitle("调整文字大小");
				// getTextSize returns pixels and the dialog shows pixels divided by 3: 48 px is
				// shown as 16.0.
				float daXiao=main_edit.getTextSize()/3;
				daXiaoDialog.setContentText("当前正文字号大小为 : "+daXiao);
				daXiaoDialog.setColor("#696969");
				daXiaoDialog.setPositiveListener("增大", dialog -> {
					dialog.dismiss();
					lowKeyStatus();
					// Each step adds or removes 3 px, i.e. 1 in the shown unit: 48 px becomes 51
					// px, shown as 17.0.
					main_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,main_edit.getTextSize()+3);
					ToastUtils.tipToast(getApplicationContext(), "字号大小 : " + main_edit.getTextSize()/3);
				}).setNegativeListener("减小", dialog -> {
					dialog.dismiss();
					lowKeyStatus();
					main_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,main_edit.getTextSize()-3);
					ToastUtils.tipToast(getApplicationContext(), "字号大小 : " + main_edit.getTextSize()/3);
				}).show();
			}
		});

		//开启悬浮便签
		main_floatNote.setOnClickListener(view -> {
			hideHotKeyMenu();
			DiyUtils.editTextHide(getApplicationContext(),main_edit);
			//6.0之后需开启悬浮窗权限
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				// Without overlay permission the settings page opens and nothing else happens; the
				// button has to be pressed again afterwards.
				if(!Settings.canDrawOverlays(getApplicationContext())){
					openFloat();
					return ;
				}
			}
			// noteService is static and set only in this file: true after starting here, false
			// again in loadTheme.
			if(noteService){
				ToastUtils.tipToast(getApplicationContext(),"Temporarily unavailable");
			}else{
				startService(new Intent(getApplicationContext(),NoteService.class));
				moveTaskToBack(true);
				noteService=true;
			}
		});

		main_backTrack.setOnClickListener(view -> {
			hideHotKeyMenu();
			DiyUtils.editTextHide(getApplicationContext(),main_edit);
			startActivity(new Intent(getApplicationContext(), BackTrackActivity.class));
		});


		// Archives the editor text into the selected stack as <title>.txt, asking before
		// overwriting; an unnamed article opens the title dialog and an unchosen stack opens the
		// stack picker.
		main_guiDang.setOnClickListener(view -> {
			hideHotKeyMenu();
			if(isRendering) {
				ToastUtils.tipToast(getApplicationContext(),"切换至编辑模式以存档文章");
			}else{
				if(main_articlename.getText().toString().equals(articleName)){
					main_articlename.performLongClick();
				}else{
					if(Objects.equals(selectedStackFolderPath,stackRootFolderPath)){
						ToastUtils.tipToast(getApplicationContext(),"请选择书堆位置");
						main_topleft.performClick();
					}else{
						if(!new File(selectedStackFolderPath).exists()) {
							selectedStackFolderPath = stackRootFolderPath;
							ToastUtils.tipToast(getApplicationContext(),"不存在该书堆");
						}else{
							if(new File(selectedStackFolderPath).exists()||new File(selectedStackFolderPath).mkdirs()){
								File file=new File(selectedStackFolderPath+main_articlename.getText().toString()+".txt");
								if(file.exists()){
									DiyUtils.editTextHide(getApplicationContext(),main_edit);
									ColorDialog confirmDialog=new ColorDialog(this);
									confirmDialog.setTitle("文章已存在");
									confirmDialog.setContentText("该操作会覆盖文章内容，请确认或取消");
									confirmDialog.setColor("#212121");
									confirmDialog.setPositiveListener("确认", dialog -> {
										lowKeyStatus();
										dialog.dismiss();
										// Writes the editor text as it is when the confirm button
										// is pressed, not when the dialog opened.
										if(DiyUtils.writeTxtFile(file,main_edit.getText().toString())){
											ToastUtils.tipToast(getApplicationContext(),"Covered");
										}else{
											ToastUtils.tipToast(getApplicationContext(),"Overwrite Failed");
										}
									}).setNegativeListener("取消", dialog -> {
										lowKeyStatus();
										dialog.dismiss();
										ToastUtils.tipToast(getApplicationContext(),"Not Covered");
									}).show();
								}else{
									if(DiyUtils.writeTxtFile(file,main_edit.getText().toString())){
										ToastUtils.tipToast(getApplicationContext(),"success");
									}else{
										ToastUtils.tipToast(getApplicationContext(),"Save Failed");
									}
								}
							}else{
								ToastUtils.tipToast(getApplicationContext(),"Failed");
							}
						}
					}
				}
			}
		});

		// Switches between the fixed day and night palettes and drops the custom theme for this
		// session. The toast names the mode about to be entered: with isDayMode true it shows
		// night mode, then the flip gives the dark colors.
		main_changeTheme.setOnClickListener(view -> {
			hideHotKeyMenu();
			isDiyTheme=false;
			if(isDayMode) {
				ToastUtils.tipToast(getApplicationContext(),"夜间模式");
			}else{
				ToastUtils.tipToast(getApplicationContext(),"白天模式");
			}
			isDayMode=!isDayMode;
			if(isDayMode){
				mainColor=Color.parseColor("#FFFFFF");
				main_botLyt.setBackgroundColor(Color.parseColor("#FFFFFF"));
				main_lyoutMenu.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lyoutColor=Color.parseColor("#FFFFFF");
				btnStyle= R.drawable.btnsc;
				btnTextColor= Color.parseColor("#000000");
				mainTextColor=Color.parseColor("#000000");
				bottomBtnTextColor=Color.parseColor("#424242");
				isWhiteAlert=true;
			}else{
				mainColor=Color.parseColor("#303030");
				main_botLyt.setBackgroundColor(Color.parseColor("#303030"));
				main_lyoutMenu.setBackgroundColor(Color.parseColor("#303030"));
				lyoutColor=Color.parseColor("#303030");
				btnStyle= R.drawable.btnqj;
				btnTextColor= Color.parseColor("#757575");
				mainTextColor=Color.parseColor("#D6D6D6");
				bottomBtnTextColor=Color.parseColor("#757575");
				isWhiteAlert=false;
			}
			// setTheme after the layout is inflated does not restyle existing views, so the lines
			// below recolor each one by hand.
			if(isWhiteAlert){
				try {
					setTheme(R.style.WhiteTheme);
				}catch (Throwable ignored){
				}
			}else{
				try {
					setTheme(R.style.DarkTheme);
				}catch (Throwable ignored){
				}
			}
			getWindow().setStatusBarColor(mainColor);
			getWindow().setNavigationBarColor(mainColor);
			main_topleft.setBackgroundResource(btnStyle);
			main_articlename.setBackgroundResource(btnStyle);
			main_preview.setBackgroundResource(btnStyle);
			main_topleft.setTextColor(btnTextColor);
			main_articlename.setTextColor(btnTextColor);
			main_preview.setTextColor(btnTextColor);
			main_edit.setTextColor(mainTextColor);
			read_text.setTextColor(mainTextColor);
			btnPaste.setTextColor(bottomBtnTextColor);
			btnCopy.setTextColor(bottomBtnTextColor);
			btnInsertPic.setTextColor(bottomBtnTextColor);
			btnFlySave.setTextColor(bottomBtnTextColor);
			btnAllHotKey.setTextColor(bottomBtnTextColor);
			main_nowdate.setTextColor(bottomBtnTextColor);
			main_strnumber.setTextColor(bottomBtnTextColor);
			main_sendfile.setTextColor(bottomBtnTextColor);
			main_fontsize.setTextColor(bottomBtnTextColor);
			main_floatNote.setTextColor(bottomBtnTextColor);
			main_backTrack.setTextColor(bottomBtnTextColor);
			main_guiDang.setTextColor(bottomBtnTextColor);
			main_changeTheme.setTextColor(bottomBtnTextColor);
			main_linespace.setTextColor(bottomBtnTextColor);
			main_articlelist.setTextColor(bottomBtnTextColor);
			main_createStack.setTextColor(bottomBtnTextColor);
			main_del.setTextColor(bottomBtnTextColor);
			main_clean.setTextColor(bottomBtnTextColor);
			main_create.setTextColor(bottomBtnTextColor);
			main_setting.setTextColor(bottomBtnTextColor);
		});

		// A long press opens the custom theme editor instead of toggling.
		main_changeTheme.setOnLongClickListener(view -> {
			hideHotKeyMenu();
			startActivity(new Intent(this,DiyThemeActivity.class));
			return true;
		});

		main_linespace.setOnClickListener(view -> {
			hideHotKeyMenu();
			if (isRendering) {
				ToastUtils.tipToast(getApplicationContext(),"预览模式不应调整行距");
			} else {
				DiyUtils.editTextHide(getApplicationContext(),main_edit);
				ColorDialog lineSpaceDialog=new ColorDialog(this);
				lineSpaceDialog.setTitle("调整行距大小");
				lineSpaceDialog.setContentText("当前正文行距倍数为 : "+main_edit.getLineSpacingMultiplier());
				lineSpaceDialog.setColor("#212121");
				lineSpaceDialog.setPositiveListener("增大", dialog -> {
					dialog.dismiss();
					lowKeyStatus();
					// Spacing stays as a multiplier with no extra pixels; each step moves it by
					// 0.05, e.g. 1.0 to 1.05.
					main_edit.setLineSpacing(0.0f,(float)(main_edit.getLineSpacingMultiplier()+0.05));
					ToastUtils.tipToast(getApplicationContext(), "正文行距倍数 : " + main_edit.getLineSpacingMultiplier());
				}).setNegativeListener("减小", dialog -> {
					dialog.dismiss();
					lowKeyStatus();
					main_edit.setLineSpacing(0.0f,(float)(main_edit.getLineSpacingMultiplier()-0.05));
					ToastUtils.tipToast(getApplicationContext(), "正文行距倍数 : " + main_edit.getLineSpacingMultiplier());
				}).show();
			}
		});

		// Copies the current time in the same format used for article keys.
		main_nowdate.setOnClickListener(view -> {
			hideHotKeyMenu();
			String dateString=DiyUtils.getDateString(System.currentTimeMillis()
					,"yyyy-MM-dd HH:mm:ss");
			DiyUtils.copyString(getApplicationContext(),dateString);
			ToastUtils.tipToast(getApplicationContext(), "Copied : "+dateString);
		});

		main_strnumber.setOnClickListener(view -> {
			hideHotKeyMenu();
			if(isRendering){
				ToastUtils.tipToast(getApplicationContext(),"切换至编辑模式以统计字数");
			}else{
				// Counts UTF-16 code units, so a character outside the basic plane, such as many
				// emoji, counts as 2.
				ToastUtils.tipToast(getApplicationContext(), "字符数 : " + main_edit.getText().toString().length());
			}
		});
	}

	//返回键将应用移至后台
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background instead of going through super.onKeyDown, so the
		// activity and its editor state stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			hideHotKeyMenu();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	//文字输入监测，自动存储
	private final TextWatcher textWatcher=new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
		@Override
		public void afterTextChanged(Editable s) {
			// Empty text saves nothing, so clearing the editor never overwrites a saved article
			// with nothing.
			if(s.length()>0){
				neverInput=false;
				if((new File(creatorFolderPath).exists()||new File(creatorFolderPath).mkdirs())
						&&(new File(hisFileFolderPath).exists()||new File(hisFileFolderPath).mkdirs())){
					artHisFilePath=hisFileFolderPath+articleCreateTime+"/";
					if(new File(artHisFilePath).exists()||new File(artHisFilePath).mkdirs()){
						// Snapshots are named by the current milliseconds, so typing "abc" leaves
						// three History files for this article.
						if(!DiyUtils.writeTxtFile(new File(artHisFilePath+System.currentTimeMillis()+".txt"),String.valueOf(s))){
							ToastUtils.tipToast(getApplicationContext(),"Auto Save Failed");
						}
					}else {
						ToastUtils.tipToast(getApplicationContext(),"Auto Save Failed");
					}
					if(new File(creatorFolderPath).exists()||new File(creatorFolderPath).mkdirs()){
						// The Creator file always holds the latest text under the current key.
						if(!DiyUtils.writeTxtFile(new File(creatorFolderPath+articleCreateTime+".txt"),String.valueOf(s))){
							ToastUtils.tipToast(getApplicationContext(),"Auto Save Failed");
						}
					}else{
						ToastUtils.tipToast(getApplicationContext(),"Auto Save Failed");
					}
				}else{
					ToastUtils.tipToast(getApplicationContext(),"自动存储目录创建失败");
				}
				//自动归档功能
				if(isAutoGuiDang) {
					if(!Objects.equals(selectedStackFolderPath,stackRootFolderPath)) {
						if (new File(selectedStackFolderPath).exists() || new File(selectedStackFolderPath).mkdirs()) {
							if (new File(selectedStackFolderPath + main_articlename.getText().toString() + ".txt").exists()) {
								if (!DiyUtils.writeTxtFile(new File(selectedStackFolderPath + main_articlename.getText().toString() + ".txt"), String.valueOf(s))) {
									ToastUtils.tipToast(getApplicationContext(),"自动归档失败，请联系开发者");
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Besides hiding the panel, checks the clipboard for a cloud-link article 1000 ms after
	 * resuming.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideHotKeyMenu();
		//监测云链文章
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			tempText= DiyUtils.clipStr(this);
			yunArticleDialog();
		},1000);
	}

	//应用系统界面可见性标志
	final void lowKeyStatus(){
		// Reapplies the flags from onCreate, since dialogs and the keyboard can reset the system
		// UI visibility.
		getWindow().getDecorView().setSystemUiVisibility(option);
	}

	//隐藏唤出快捷菜单
	private void hideHotKeyMenu(){
		// Undoes what opening the panel did, including making the editor focusable again.
		if(main_lyoutMenu.getVisibility()==View.VISIBLE){
			if(!isRendering){
				main_edit.setFocusable(true);
				main_edit.setFocusableInTouchMode(true);
				main_edit.requestFocus();
			}
			btnAllHotKey.setText("面板");
			main_lyoutMenu.setVisibility(View.GONE);
		}
	}

    //检测云链文章
    private void yunArticleDialog(){
        if(tempText.length()>10&&tempText.startsWith("yun://")){
            // Clearing the clipboard stops the same link from prompting again on the next resume.
            DiyUtils.copyString(getApplicationContext(),"");
            ColorDialog yunArticleDialog=new ColorDialog(this);
            yunArticleDialog.setTitle("云链互联");
            yunArticleDialog.setContentText("检测到云链文章，是否打开查看");
            yunArticleDialog.setColor("#212121");
            // The positive button is labeled cancel and only closes; the negative button labeled
            // confirm opens the article.
            yunArticleDialog.setPositiveListener("取消", dialog -> {
                yunArticleDialog.dismiss();
                lowKeyStatus();
            }).setNegativeListener("确定", dialog -> {
                yunArticleDialog.dismiss();
                lowKeyStatus();
				// The text after the 6-character prefix is appended to a fixed base address.
				tempText="https://files.example/"+tempText.substring(6);
				yunArticleRead(tempText);
            }).show();
        }else {
            lowKeyStatus();
        }
	}

	/**
	 * Resets session flags, then reads SetUp/UserTheme.txt and validates each color and style in
	 * turn; the first invalid value clears isDiyTheme and the fixed white palette is used instead.
	 */
	private void loadTheme(){
		isDiyTheme=false;
		noteService=false;
		isWhiteAlert=true;
		isDayMode=true;
		isAutoGuiDang=false;
		isJpgType=false;
		neverInput=true;
		isRendering=false;
		isFirstPreviewByMarkdown=false;
		tempText="";
		//自定义主题
		setUpFolderFilePath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/SetUp/";
		if(new File(setUpFolderFilePath).exists()||new File(setUpFolderFilePath).mkdirs()){
			boolean isReadSuccess=false;
			if(new File(setUpFolderFilePath+"UserTheme.txt").exists()){
				try {
					InputStream instream = new FileInputStream(new File(setUpFolderFilePath+"UserTheme.txt"));
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = buffreader.readLine()) != null) {
						builder.append(line);
						builder.append("\n");
					}
					buffreader.close();
					inputreader.close();
					instream.close();
					tempText = builder.toString();
					//分析文件末尾有无换行符
					if (tempText.endsWith("\n")) {
						tempText =tempText.substring(0,tempText.length()-1);
					}
					isReadSuccess=true;
				} catch (IOException e) {
					Log.e(TAG,"Failed-读取主题文件失败");
				}
			}
			if(isReadSuccess){
				try {
					// Expects {"theme":[{...}]} and reads only the first array element; a missing
					// key throws JSONException and drops the custom theme.
					JSONObject jsonObject = new JSONObject(tempText);
					JSONArray everyObjArr=jsonObject.getJSONArray("theme");
					JSONObject childObject=everyObjArr.getJSONObject(0);
					mainColorStr=childObject.getString("mainColor");
					mainBgColorStr=childObject.getString("mainBgColor");
					btnTextColorStr=childObject.getString("btnTextColor");
					mainTextColorStr=childObject.getString("mainTextColor");
					bottomBtnTextColorStr=childObject.getString("bottomBtnTextColor");
					btnStyleStr=childObject.getString("btnStyle");
					themeColorStr=childObject.getString("themeColor");
					isDiyTheme=true;
				} catch (JSONException e) {
					Log.e(TAG,"Failed-解析主题配置失败");
					isDiyTheme=false;
				}
			}
			// Each later check runs only while isDiyTheme is still true, so the log tag number
			// points at the first bad field.
			if(isDiyTheme) {
				//检查配置文件合规性
				if (ColorUtils.isHexColor(mainColorStr)) {
					mainColor = Color.parseColor(mainColorStr);
				} else {
					Log.e(TAG, "请检查主题配置-1");
					isDiyTheme = false;
				}
				if (isDiyTheme) {
					if (ColorUtils.isHexColor(mainBgColorStr)) {
						mainBgColor = Color.parseColor(mainBgColorStr);
					} else {
						Log.e(TAG, "请检查主题配置-2");
						isDiyTheme = false;
					}
				}
				if (isDiyTheme) {
					if (ColorUtils.isHexColor(btnTextColorStr)) {
						btnTextColor = Color.parseColor(btnTextColorStr);
					} else {
						Log.e(TAG, "请检查主题配置-3");
						isDiyTheme = false;
					}
				}
				if (isDiyTheme) {
					if (ColorUtils.isHexColor(mainTextColorStr)) {
						mainTextColor = Color.parseColor(mainTextColorStr);
					} else {
						Log.e(TAG, "请检查主题配置-4");
						isDiyTheme = false;
					}
				}
				if (isDiyTheme) {
					if (ColorUtils.isHexColor(bottomBtnTextColorStr)) {
						bottomBtnTextColor = Color.parseColor(bottomBtnTextColorStr);
					} else {
						Log.e(TAG, "请检查主题配置-5");
						isDiyTheme = false;
					}
				}
				if (isDiyTheme) {
					// btnStyle must be exactly "明", "暗" or "无", which pick btnsc, btnqj or btntm
					// respectively.
					if (btnStyleStr.length() == 1 && (btnStyleStr.equals("明") || btnStyleStr.equals("暗") || btnStyleStr.equals("无"))) {
						if (btnStyleStr.equals("明")) {
							btnStyle = R.drawable.btnsc;
						} else if (btnStyleStr.equals("暗")) {
							btnStyle = R.drawable.btnqj;
						} else {
							btnStyle = R.drawable.btntm;
						}
					} else {
						Log.e(TAG, "请检查主题配置-6");
						isDiyTheme = false;
					}
				}
				if (isDiyTheme) {
					if (themeColorStr.length() == 1 && (themeColorStr.equals("明") || themeColorStr.equals("暗"))) {
						// "暗" selects the dark theme; "明" keeps the white one.
						isWhiteAlert = !themeColorStr.equals("暗");
					} else {
						Log.e(TAG, "请检查主题配置-7");
						isDiyTheme = false;
					}
				}
			}
			// 主题检验完成
			if(isDiyTheme){
				// Still before super.onCreate, so the chosen theme applies to the layout inflated
				// in onCreate.
				if(isWhiteAlert){
					try {
						setTheme(R.style.WhiteTheme);
					}catch (Throwable ignored){
					}
				}else{
					try {
						setTheme(R.style.DarkTheme);
					}catch (Throwable ignored){
					}
				}
			}else{
				// Also overwrites any color parsed before validation failed, so a half-read theme
				// never mixes with the fallback.
				mainColor=Color.parseColor("#FFFFFF");
				btnStyle= R.drawable.btnsc;
				btnTextColor= Color.parseColor("#000000");
				mainTextColor=Color.parseColor("#000000");
				bottomBtnTextColor=Color.parseColor("#424242");
				isWhiteAlert=true;
			}
		}else {
			// Without the SetUp folder the colors keep their previous values.
			Log.e(TAG,"SetUp目录创建失败");
			isDiyTheme=false;
		}
	}

	/**
	 * Binds every view, then paints them from the values loadTheme chose; only call it after
	 * setContentView.
	 */
	private void loadViews(){
		btnPaste=findViewById(R.id.btnPaste);
		btnCopy=findViewById(R.id.btnCopy);
		btnFlySave=findViewById(R.id.btnFlySave);
		btnInsertPic=findViewById(R.id.btnInsertPic);
		btnAllHotKey=findViewById(R.id.btnAllHotKey);
		main_botLyt=findViewById(R.id.main_botLyt);
		main_lyoutMenu=findViewById(R.id.main_lyoutMenu);
		main_topleft=findViewById(R.id.main_topleft);
		main_articlename=findViewById(R.id.main_articlename);
		main_edit=findViewById(R.id.main_edit);
		main_nowdate=findViewById(R.id.main_nowdate);
		main_backTrack=findViewById(R.id.main_backTrack);
		main_strnumber=findViewById(R.id.main_strnumber);
		main_preview=findViewById(R.id.main_preview);
		main_createStack=findViewById(R.id.main_createStack);
		main_sendfile=findViewById(R.id.main_sendfile);
		main_fontsize=findViewById(R.id.main_fontsize);
		main_floatNote=findViewById(R.id.main_floatNote);
		main_guiDang=findViewById(R.id.main_guiDang);
		main_changeTheme=findViewById(R.id.main_changeTheme);
		main_linespace=findViewById(R.id.main_linespace);
		main_articlelist=findViewById(R.id.main_articlelist);
		main_del=findViewById(R.id.main_del);
		main_clean=findViewById(R.id.main_clean);
		main_create=findViewById(R.id.main_create);
		main_setting=findViewById(R.id.main_setting);
		main_scroll=findViewById(R.id.main_scroll);
		read_scroll=findViewById(R.id.read_scroll);
		read_text=findViewById(R.id.read_text);
		// mainBgColor is used only when the whole theme validated; otherwise the panels are white.
		if(isDiyTheme){
			main_botLyt.setBackgroundColor(mainBgColor);
			main_lyoutMenu.setBackgroundColor(mainBgColor);
			lyoutColor=mainBgColor;
		}else{
			main_botLyt.setBackgroundColor(Color.parseColor("#FFFFFF"));
			main_lyoutMenu.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lyoutColor=Color.parseColor("#FFFFFF");
		}
		main_topleft.setBackgroundResource(btnStyle);
		main_articlename.setBackgroundResource(btnStyle);
		main_preview.setBackgroundResource(btnStyle);
		main_topleft.setTextColor(btnTextColor);
		main_articlename.setTextColor(btnTextColor);
		main_preview.setTextColor(btnTextColor);
		main_edit.setTextColor(mainTextColor);
		read_text.setTextColor(mainTextColor);
		btnPaste.setTextColor(bottomBtnTextColor);
		btnCopy.setTextColor(bottomBtnTextColor);
		btnInsertPic.setTextColor(bottomBtnTextColor);
		btnFlySave.setTextColor(bottomBtnTextColor);
		btnAllHotKey.setTextColor(bottomBtnTextColor);
		main_nowdate.setTextColor(bottomBtnTextColor);
		main_strnumber.setTextColor(bottomBtnTextColor);
		main_createStack.setTextColor(bottomBtnTextColor);
		main_sendfile.setTextColor(bottomBtnTextColor);
		main_fontsize.setTextColor(bottomBtnTextColor);
		main_floatNote.setTextColor(bottomBtnTextColor);
		main_guiDang.setTextColor(bottomBtnTextColor);
		main_backTrack.setTextColor(bottomBtnTextColor);
		main_changeTheme.setTextColor(bottomBtnTextColor);
		main_linespace.setTextColor(bottomBtnTextColor);
		main_articlelist.setTextColor(bottomBtnTextColor);
		main_del.setTextColor(bottomBtnTextColor);
		main_clean.setTextColor(bottomBtnTextColor);
		main_create.setTextColor(bottomBtnTextColor);
		main_setting.setTextColor(bottomBtnTextColor);
	}

	/**
	 * Sets the default title, a fresh articleCreateTime, the folder paths and feature flags,
	 * creates missing folders, reads the image format, builds the Markdown renderer and records
	 * the screen width.
	 */
	private void loadSettings(){
		// 设置文章标题
		if (new File(setUpFolderFilePath+"ArticleName.txt").exists()) {
			try {
				InputStream instream = new FileInputStream(new File(setUpFolderFilePath+"ArticleName.txt"));
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = buffreader.readLine()) != null) {
					builder.append(line);
					builder.append("\n");
				}
				buffreader.close();
				inputreader.close();
				instream.close();
				tempText = builder.toString();
				//分析文件末尾有无换行符
				if (tempText.endsWith("\n")) {
					tempText =tempText.substring(0,tempText.length()-1);
				}
				articleName= tempText;
			} catch (IOException e) {
				Log.e(TAG,"Failed-读取标题文件失败");
			}
		}else{
			articleName="没有人会像我一样";
		}
		main_articlename.setText(articleName);
		// Each call starts a new key, so calling this twice would split one article's files across
		// two keys.
		articleCreateTime=DiyUtils.getDateString(System.currentTimeMillis()
				,"yyyy-MM-dd HH:mm:ss");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			// The insertion action mode callback exists from API 23, so older devices keep the
			// default paste toolbar.
			main_edit.setCustomInsertionActionModeCallback(new ActionModeCallbackInterceptor());
		}
		// 设置自动存储目录
		hisFileFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/History/";
		// 设置FlySave目录
		flyFileFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/FlySave/";
		// 设置回收站目录
		uselessFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/Useless/";
		//是否自动归档
		isAutoGuiDang=new File(setUpFolderFilePath+"AutoGuiDang.txt").exists();
		//超星模块免责许可
		isAgreeExemption=new File(setUpFolderFilePath+"AgreeExemption.txt").exists();
		//超星模块账号密码
		isHasFanYaAccount=new File(getFilesDir(),"FanYaAccount.txt").exists();
		// 设置书堆目录
		stackRootFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/Stacks/";
		// 设置文章目录
		creatorFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/Creator/";
		// 设置资源目录
		downloadFolderPath=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/WebFile/";
		//初始化目录
		if(!new File(stackRootFolderPath).exists()&&!new File(stackRootFolderPath).mkdirs()){
			Log.e(TAG,"书堆目录创建失败");
		}
		if(!new File(creatorFolderPath).exists()&&!new File(creatorFolderPath).mkdirs()){
			Log.e(TAG,"文章目录创建失败");
		}
		if(!new File(downloadFolderPath).exists()&&!new File(downloadFolderPath).mkdirs()){
			Log.e(TAG,"下载目录创建失败");
		}
		if(!new File(uselessFolderPath).exists()&&!new File(uselessFolderPath).mkdirs()){
			Log.e(TAG,"回收站目录创建失败");
		}
		//初始化书堆选择
		selectedStackFolderPath=stackRootFolderPath;
		//设置图片格式
		if (new File(setUpFolderFilePath+"ImgType.txt").exists()) {
			boolean isReadSuccess=false;
			try {
				InputStream instream = new FileInputStream(new File(setUpFolderFilePath+"ImgType.txt"));
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = buffreader.readLine()) != null) {
					builder.append(line);
					builder.append("\n");
				}
				buffreader.close();
				inputreader.close();
				instream.close();
				tempText = builder.toString();
				//分析文件末尾有无换行符
				if (tempText.endsWith("\n")) {
					tempText =tempText.substring(0,tempText.length()-1);
				}
				isReadSuccess=true;
			} catch (IOException e) {
				Log.e(TAG,"Failed-读取图片画质百分比失败");
				isJpgType=false;
			}
			if(isReadSuccess){
				// Accepted only as exactly two characters, the first passing ColorUtils.isFiveNum
				// and the second ColorUtils.isDecNum; e.g. "85" gives JPG at quality 85.
				if(tempText.length()==2&& ColorUtils.isFiveNum(tempText.substring(0,1))&&ColorUtils.isDecNum(tempText.substring(1))){
					isJpgType=true;
					imgQuality=Integer.parseInt(tempText);
				}else{
					Log.e(TAG,"Failed-读取图片画质百分比失败");
					isJpgType=false;
				}
			}
		}else{
			isJpgType=false;
		}
		//Markwon包配置
		markwon= Markwon.builder(this)
				.textSetter(PrecomputedTextSetterCompat.create(Executors.newCachedThreadPool()))
				.usePlugin(ImagesPlugin.create())
				.usePlugin(StrikethroughPlugin.create())
				.usePlugin(TablePlugin.create(this))
				.usePlugin(TaskListPlugin.create(this))
				.usePlugin(HtmlPlugin.create(plugin -> {plugin.addHandler(new AlignTagHandler());}))
				.usePlugin(SoftBreakAddsNewLinePlugin.create())
				.usePlugin(ImagesPlugin.create(plugin-> plugin.addMediaDecoder(GifMediaDecoder.create(true))))
				.usePlugin(ImagesPlugin.create(plugin->{
					plugin.addMediaDecoder(SvgMediaDecoder.create(getResources()));
					plugin.addMediaDecoder(SvgMediaDecoder.create());
				}))
				.build();
		//获取屏幕宽度并初始化滑动检测
		Point point = new Point();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// getRealSize includes system bar areas, so screenWidth is the full physical width in
		// pixels.
		windowManager.getDefaultDisplay().getRealSize(point);
		screenWidth=point.x;
		touchNum=0;
		startScrollY=0;
		endScrollY=0;
	}

	//云链文章阅读
	private void yunArticleRead(String string){
		if(!isRendering){
			// Forces preview mode first, so the handler below renders the result instead of
			// putting it in the editor.
			main_preview.performClick();
		}
		ToastUtils.tipToast(getApplicationContext(), "解析云链文件");
		// OkHttp callbacks run off the main thread, so the result travels as a Message to this
		// main-looper Handler, which touches the views.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle=msg.getData();
				String MsgString=bundle.get("content").toString();
				// onFailure sends this same text, so a network failure and a server reply with
				// that text are handled alike.
				if(MsgString.equals("这位同学，该请求闭关修炼中、或已圆寂")){
					ToastUtils.tipToast(getApplicationContext(),"这位同学，该请求闭关修炼中、或已圆寂");
				}else{
					articleCreateTime=DiyUtils.getDateString(System.currentTimeMillis()
							,"yyyy-MM-dd HH:mm:ss");
					main_articlename.setText("云链文件");
					if(isRendering){
						markwon.setMarkdown(read_text, MsgString);
						articleText=MsgString;
						isFirstPreviewByMarkdown=true;
					}else{
						touchNum=0;
						main_edit.setText(MsgString);
						main_edit.setSelection(MsgString.length());
						DiyUtils.editTextDisplay(main_edit);
					}
				}
			}
		};
		// The cloud-link URL is passed as the url query parameter to a text-extraction service.
		String getUrl="https://cloudlink.example/lanzou/txt.php?url="+string;
		DiyUtils.getAsync(getUrl, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Bundle bundle=new Bundle();
				bundle.putString("content","这位同学，该请求闭关修炼中、或已圆寂");
				Message message=new Message();
				message.setData(bundle);
				handler.sendMessage(message);
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String content=Objects.requireNonNull(response.body()).string();
				Bundle bundle=new Bundle();
				bundle.putString("content",content);
				Message message=new Message();
				message.setData(bundle);
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Shares folderPath+finishName+fileType through the system chooser; the MIME type comes from
	 * the extension, and an unknown extension only shows a toast.
	 */
	private void shareFile(String folderPath,String finishName,String fileType){
		try{
			final Intent send = new Intent(Intent.ACTION_SEND);
			String typeString=null;
			switch (fileType){
				case ".txt":
				case ".md":
					typeString="text/*";
					break;
				case ".jpg":
				case ".png":
					typeString="image/*";
					break;
				default:break;
			}
			if(typeString==null){
				ToastUtils.tipToast(getApplicationContext(),"创建分享失败");
			}else {
				send.setType(typeString);
				//适配android7.0或以上系统 authority需要与清单文件的保持一致
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "app.Creator.fileProvider", new File(folderPath + finishName + fileType)));
					// setFlags replaces any earlier flags, then the read grant lets the receiving
					// app open the content URI.
					send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					// Before API 24 a plain file URI could be shared directly.
					send.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + folderPath + finishName + fileType));
				}
				send.putExtra(Intent.EXTRA_SUBJECT, "发送文件");
				send.putExtra(Intent.EXTRA_TEXT, "发送文件");
				startActivity(Intent.createChooser(send, "Share File"));
			}
		}catch (Exception e){
			ToastUtils.tipToast(getApplicationContext(), "创建分享失败");
		}
	}

	/**
	 * Opens this package's page of the overlay permission settings.
	 */
	private void openFloat(){
		//打开悬浮窗权限设置
		startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getApplicationContext().getPackageName())));
	}

	//触屏隐藏悬浮菜单
	@Override
	public void onScrollChanged(final ObservableScrollView scrollView) {
        //判断拖动
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle=msg.getData();
				String MsgString=bundle.get("content").toString();
				if(MsgString.equals("1")){
					DiyUtils.editTextHide(MainActivity.this,main_edit);
				}
				hideHotKeyMenu();
			}
		};
		// Only the first callback of a burst starts timers; the rest only add to the count until
		// the 100 ms timer resets it.
		touchNum+=1;
		if(touchNum==1){
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					startScrollY=scrollView.getScrollY();
				}
			},50);
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					endScrollY=scrollView.getScrollY();
					touchNum=0;
					// Hides the keyboard when the offset fell by more than 100 and less than 500
					// px between the 50 ms and 100 ms samples: 900 to 700 (200) hides it, 900 to
					// 300 (600) does not.
					if(startScrollY>endScrollY){
						if((startScrollY-endScrollY)>100&&(startScrollY-endScrollY)<500){
							Bundle bundle=new Bundle();
							bundle.putString("content","1");
							Message message=new Message();
							message.setData(bundle);
							handler.sendMessage(message);
						}
					}
				}
			},100);
		}
	}

	//***************************************超星模块start***************************************//
	public static final String TAG = "ERROR";
	//授权存储权限
	public static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Both storage permissions are requested together with request code 1.
	 */
	public static final String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	//调用系统文件选取
	private void openSystemFile(){
		// Asks any app that returns images; request code 1 is what onActivityResult matches.
		Intent fileIntent=new Intent(Intent.ACTION_GET_CONTENT);
		fileIntent.setType("image/*");
		fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// 指定授予读权限标识
		fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// The chooser wrapper lets the user pick an app each time; with no handler at all a
			// toast is shown.
			startActivityForResult(Intent.createChooser(fileIntent, "请选择文件"), 1);
		} catch (ActivityNotFoundException ex) {
			ToastUtils.tipToast(getApplicationContext(), "请安装文件管理器");
		}
	}

	//获取用户账号密码
	private void inputFanYaAccount()
	{
		// Reads "<11 digits><separator><password>", e.g. "12345678901 pass", stores the account
		// with the Base64 password as "account&key" in internal storage, then logs in.
		CommomDialog.inputStr=null;
		CommomDialog dialog=new CommomDialog(MainActivity.this,R.style.dialog,"账号&密码",new CommomDialog.OnCloseListener() {
			@Override
			public void onClickCancel(Dialog dialog) {
				isHasFanYaAccount=false;
				dialog.dismiss();
				lowKeyStatus();
			}
			@Override
			public void onClickSubmit(Dialog dialog) {
				dialog.dismiss();
				// Rejects null input, 12 characters or fewer, or a first 11 characters that are
				// not all digits; character 11 is the separator and is dropped.
				if(CommomDialog.inputStr==null||CommomDialog.inputStr.length()<=12||!ColorUtils.isDecNum(CommomDialog.inputStr.substring(0, 11))){
					ToastUtils.tipToast(getApplicationContext(), "请检查账号密码");
					isHasFanYaAccount=false;
				}else{
					try {
						if(new File(setUpFolderFilePath).exists()||new File(setUpFolderFilePath).mkdirs()){
							fanyaAccount = CommomDialog.inputStr.substring(0, 11);
							fanYaKey = Base64.encodeToString(CommomDialog.inputStr.substring(12).getBytes(), Base64.DEFAULT);
							String fileContent=fanyaAccount+"&"+fanYaKey;
							if(DiyUtils.writeTxtFile(new File(getFilesDir(),"FanYaAccount.txt"),fileContent)){
								// The login is asynchronous, so isHasFanYaAccount below is set
								// before its result arrives.
								getFanYaCookie();
								isHasFanYaAccount=true;
							}else{
								ToastUtils.tipToast(getApplicationContext(), "Save failed!");
								isHasFanYaAccount=false;
							}
						}else {
							ToastUtils.tipToast(getApplicationContext(), "Failed!");
							isHasFanYaAccount=false;
						}
					}catch (Exception e){
						ToastUtils.tipToast(getApplicationContext(),"保存配置文件失败");
						isHasFanYaAccount=false;
					}
				}
			}
		});
		dialog.setTitle("填写超星账号密码").show();
	}

	//获取Cookie
	private void getFanYaCookie(){
		// Result codes from the login callback: "1" network failure, "2" rejected login or an
		// unreadable reply, anything else success.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle=msg.getData();
				tempText=bundle.get("content").toString();
				if(tempText.equals("1")){
					ToastUtils.tipToast(getApplicationContext(),"登录出错");
				}else if(tempText.equals("2")){ //登录失败
					ToastUtils.tipToast(getApplicationContext(),"登录失败");
					isCanUseCookie=false;
					// A rejected login asks for the account again.
					inputFanYaAccount();
				}else{ //登录成功，重新进入图片选取流程
					isCanUseCookie=true;
					// Success re-enters the upload gate chain, which now reaches the file picker.
					btnInsertPic.performClick();
				}
			}
		};
		// A fresh client each call, with no cookie jar, so cookies are kept by hand in
		// fanYaCookie.
		OkHttpClient fanyaClient =new OkHttpClient();
		FormBody LoginFormBody = new FormBody.Builder()
				.add("fid", "-1")
				.add("uname", fanyaAccount)
				.add("password", fanYaKey)
				.add("refer", "http://i.mooc.chaoxing.com")
				.add("t", "true")
				.build();
		// Replaces the default User-Agent with a desktop browser string.
		Request LoginRequest = new Request.Builder()
				.removeHeader("User-Agent")
				.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36")
				.url("https://passport2.chaoxing.com/fanyalogin")
				.post(LoginFormBody)
				.build();
		Call call = fanyaClient.newCall(LoginRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Bundle bundle=new Bundle();
				bundle.putString("content","1");
				Message message=new Message();
				message.setData(bundle);
				handler.sendMessage(message);
			}
			@Override
			public void onResponse(Call call, Response response) {
				try{
					tempText=Objects.requireNonNull(response.body()).string();
					JSONObject json = new JSONObject(tempText);
					tempText = json.getString("status");
					// The reply's status field must be the string "true"; any other value or a
					// parse error yields "2".
					if(tempText.equals("true")){
						// Only each cookie's name=value goes back in the Cookie header, without its attributes.
						fanYaCookie=new ArrayList<>();
						for(String cookie:response.headers().values("Set-Cookie")) fanYaCookie.add(cookie.split(";")[0]);
						tempText="3";
					}else{
						tempText="2";
					}
				}catch (Exception e){
					tempText="2";
				}
				Bundle bundle=new Bundle();
				bundle.putString("content",tempText);
				Message message=new Message();
				message.setData(bundle);
				handler.sendMessage(message);
			}
		});
	}

	//获取文件选择
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle=msg.getData();
				tempText=bundle.get("content").toString();
				// "1" is a network failure and "2" an unreadable reply; either clears
				// isCanUseCookie so the next upload logs in again.
				if(tempText.equals("1")){
					ToastUtils.tipToast(getApplicationContext(),"上传失败");
					isCanUseCookie=false;
				}else if(tempText.equals("2")){
					ToastUtils.tipToast(getApplicationContext(),"处理返回数据失败");
					isCanUseCookie=false;
				}else{
					//获取网址
					DiyUtils.copyString(MainActivity.this,"![]("+tempText+")");
					ToastUtils.tipToast(getApplicationContext(),"Copied !");
					isCanUseCookie=true;
				}
			}
		};
		// 图片选取返回
		if (requestCode == 1 && resultCode ==  RESULT_OK) {
			try {
				Uri uri = Objects.requireNonNull(data).getData();
				if (uri != null) {
					// ContentUriUtil.getPath turns the content URI into a file path; null stops
					// here with a toast.
					String filePath=ContentUriUtil.getPath(getApplicationContext(), uri);
					if(filePath!=null){
						ToastUtils.tipToast(getApplicationContext(),"已选取图片");
						OkHttpClient client = new OkHttpClient();
						RequestBody body = RequestBody.create(new File(filePath), MediaType.parse("image/*"));
						RequestBody requestBody = new MultipartBody.Builder()
								.setType(MultipartBody.FORM)
								.addFormDataPart("attrFile", new File(filePath).getName(), body)
								.build();
						Request request = new Request.Builder()
								.removeHeader("User-Agent")
								.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36")
								.header("Cookie",TextUtils.join("; ",fanYaCookie))
								.url("https://groupweb.chaoxing.com/pc/files/uploadFile")
								.post(requestBody)
								.build();
						client.newCall(request).enqueue(new Callback() {
							@Override public void onFailure(Call call, IOException e) {
								Bundle bundle=new Bundle();
								bundle.putString("content","1");
								Message message=new Message();
								message.setData(bundle);
								handler.sendMessage(message);
							}
							@Override public void onResponse(Call call, Response response) throws IOException {
								try{
									tempText=Objects.requireNonNull(response.body()).string();
									JSONObject json = new JSONObject(tempText);
									tempText = json.getString("url");
									//更改https
									tempText=tempText.replaceAll("http:","https:");
								}catch (JSONException e){
									tempText="2";
								}
								Bundle bundle=new Bundle();
								bundle.putString("content",tempText);
								Message message=new Message();
								message.setData(bundle);
								handler.sendMessage(message);
							}
						});
					}else {
						ToastUtils.tipToast(getApplicationContext(),"选取失败");
					}
				}
			}catch (Exception e){
				ToastUtils.tipToast(getApplicationContext(),"选取失败");
			}
		}
    }

    //禁止选择复制框
    private static class ActionModeCallbackInterceptor implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
	//***************************************超星模块end***************************************//
}
