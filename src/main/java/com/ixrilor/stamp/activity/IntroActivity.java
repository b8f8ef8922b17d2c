/*
 * Launch screen that prepares app state and decides which local web page to open. onCreate records
 * device details, shows a loading dialog and the intro image, then asks the server for the latest
 * app version. That callback either offers or forces a store update, or moves on. The chain then
 * runs initContentData, which copies assets once per app version, then requestContentList and
 * downloadContentList, and finally initPage, which opens the login or main page and hides the
 * dialog. Background steps come back through CommonUtil.timer_once_uithread before calling the
 * next step.
 */
package com.ixrilor.stamp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ixrilor.stamp.AppConst;
import com.ixrilor.stamp.ESLog;
import com.ixrilor.stamp.R;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.push.FireBaseMessagingService;
import com.ixrilor.stamp.ui.ProgressDlg;
import com.ixrilor.stamp.util.CommonUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norletro.echoss.service.sdk.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * intro 페이지를 보여준 후 실제 전자도장앱 첫화면을 로딩
 * activity 를 구분하지 않고 하나의 activity만을 유지하기 위해 main page 종료 후 Intro Activity도 종료하도록 함
 *
 */
public class IntroActivity extends StampActivity {
    /**
     * Request code whose result closes this activity in onActivityResult.
     */
    public static final int CALLBACK_FROM_MAIN_ACTIVITY = 1000;
    ImageView _introView = null;

    /**
     * Created lazily by getLoadingDlg and reused, so onCreate, onPause and initPage all act on the
     * same dialog.
     */
    Dialog loadingDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ESLog.d("IntroActivity onCreate(); " + (savedInstanceState == null ? "null" : "not null"));
        super.onCreate(savedInstanceState);

        getHashKey();

        // The shared AppDataManager gets its context and prefix before initDeviceInfo and the
        // request callbacks below read or write through it.
        AppDataManager.getInstance().setContext(getApplicationContext());
        AppDataManager.getInstance().setPrefix(AppConst.PREFIX);

        // When Play services are unavailable the messaging service is not started, but the rest of
        // onCreate still runs; a finish() call inside checkPlayServices does not return from this
        // method.
        if (checkPlayServices()) {
            // Firebase Cloud Messaging 서비스 시작
            startService(new Intent(this, FireBaseMessagingService.class));
        }

        // Keeps the screen on and dismisses a non-secure keyguard while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getLoadingDlg().show();

        // 단말 정보 설정
        initDeviceInfo();

        // 전자도장 서버로부터 최신 앱 버전 정보 요청
        requestAppInfo();

        showIntroView();
    }



    /**
     * Adds a full-screen intro image to stampView, stretched with FIT_XY; if stampView is null,
     * nothing is shown and no error is raised.
     */
    public void showIntroView() {
        _introView = new ImageView(this);
        _introView.setImageResource(R.drawable.intro);
        _introView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (stampView != null) {
            stampView.addView(_introView, params);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result for request code 1000 finishes this activity, whatever its result code.
        if (requestCode == CALLBACK_FROM_MAIN_ACTIVITY) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 단말 정보 설정
     */
    private void initDeviceInfo() {

        AppDataManager adm = AppDataManager.getInstance();
        // Device and app details saved for later requests. cntsVer is written here as the bundled
        // content version on every onCreate, and requestContentList later sends the stored value
        // as currver.
        adm.saveData("osver", Build.VERSION.RELEASE);    // OS 버전
        adm.saveData("eqMdlNm", Build.MODEL);                        // 단말기 이름
        adm.saveData("equipTyp", "A");
        adm.saveData("appVer", adm.getAppVersion(this));                // APP 버전(ex: 3.6)
        adm.saveData("mnc", adm.getMnc(this));
        adm.saveData("mcc", adm.getMcc(this));
        adm.saveData("eqNo", adm.getDeviceId(getApplicationContext()));
        adm.saveData("cntsVer", AppConst.CONTENT_VERSION);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // Dismisses the loading dialog whenever the activity pauses, for example while the store
        // page opened by checkUpdate is in front.
        getLoadingDlg().dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private Dialog getLoadingDlg() {

        if (loadingDlg == null) {
            loadingDlg = ProgressDlg.progressDlgImage(this);
        }

        return loadingDlg;
    }

    /**
     * 전자도장 서버로부터 버전 정보를 확인함
     */
    private void requestAppInfo() {

        final AppDataManager adm = AppDataManager.getInstance();
        // The installed version is captured once here and compared against the server's version in
        // the callback.
        final String cntAppVer = adm.getAppVersion(this);

        // 전자도장 서버에 요청
        Map<String, String> paramData = new HashMap<String, String>();
        paramData.put("appid", "com.ixrilor.stamp");
        paramData.put("os", "A");

        // Posts appid and os to the version endpoint. The reply must carry version and
        // appStoreUrl, and also forceUpdateYn when the server version is newer.
        NetworkManager.getInstance().requestData(this, "https://core.stamp.example/cmm/app/version", new JSONObject(paramData), new NetworkManager.OnDataListener() {

            @Override
            public void onSuccess(JSONObject json) throws Exception {
                ESLog.d("App Info success : " + json.toString());

                // If either key is missing, getString throws before any of the three values below
                // is saved.
                String appVer = json.getString("version");
                String appStoreUrl = json.getString("appStoreUrl");

                // preference에 app 버전 정보 저장
                adm.saveData("appVer", cntAppVer);
                adm.saveData("lstAppVer", appVer);
                adm.saveData("appStoreUrl", appStoreUrl);

                // Versions compare number by number, so "3.10" is newer than "3.9".
                if (isNewerVersion(appVer, cntAppVer)) {
                    // forceUpdateYn is read only when the server version is newer; exactly "Y"
                    // makes the update mandatory, and any other value makes it optional.
                    String forceUpdateYn = json.getString("forceUpdateYn");

                    checkUpdate(forceUpdateYn.equals("Y"), appStoreUrl);

                } else {
                    // 최신 버전인 경우
                    initContentData();
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {

                // A failed version check blocks startup: confirming the dialog sends the task
                // back, finishes every activity in the affinity and kills the process.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(IntroActivity.this);
                alertBuilder.setPositiveButton(getString(R.string.txt_wrd_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        IntroActivity.this.moveTaskToBack(true);
                        IntroActivity.this.finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                alertBuilder.setMessage(errorMsg);
                alertBuilder.show();

                ESLog.d("onError() : " + errorCode + " " + errorMsg);
            }
        });
    }

    /**
     * Compares dotted numeric versions segment by segment, padding the shorter one with zeros. For
     * example, "4.0.1" against "4.0" reaches index 2 with 1 against 0 and returns true, while
     * "3.6" against "3.6.0" never differs and returns false. A non-numeric segment makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static boolean isNewerVersion(String version, String current) {
        String[] parts = version.split("\\."), currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (part != currentPart) {
                return part > currentPart;
            }
        }
        return false;
    }

    /**
     * Shows a mandatory or optional update prompt. The buttons are created with null listeners and
     * rewired after show(), because getButton only returns them once the dialog has been shown.
     * Replacing the view's click listener also stops the default auto-dismiss, so each handler
     * dismisses the dialog itself.
     */
    private void checkUpdate(boolean force, final String appUpdateUrl) {

        if (force) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(IntroActivity.this);
            alertBuilder.setMessage(getResources().getString(R.string.msg_go_to_appstore));

            alertBuilder.setPositiveButton(getString(R.string.txt_wrd_confirm), null);

            final AlertDialog alertDialog = alertBuilder.create();

            // 버튼 세팅 및 버튼 이벤트 재정의
            alertDialog.show();
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(getResources().getColor(R.color.colorEfs));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 앱스토어로 이동
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUpdateUrl));
                    // The finally block closes the dialog and this activity even when no app can
                    // open the store link, so a forced update never falls through to loading
                    // content.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        alertDialog.dismiss();
                        IntroActivity.this.finish();
                    }
                }
            });

        } else {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(IntroActivity.this);
            alertBuilder.setMessage(getResources().getString(R.string.msg_query_going_to_appstore));

            alertBuilder.setPositiveButton("YES", null);
            alertBuilder.setNegativeButton("NO", null);

            final AlertDialog alertDialog = alertBuilder.create();

            // 버튼 세팅 및 버튼 이벤트 재정의
            alertDialog.show();
            Button buttonYES = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonYES.setTextColor(getResources().getColor(R.color.colorEfs));

            buttonYES.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 앱스토어로 이동
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUpdateUrl));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        alertDialog.dismiss();
                        // Accepting the optional update also ends this activity instead of
                        // continuing startup.
                        finish();
                    }
                }
            });

            Button buttonNO = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNO.setTextColor(getResources().getColor(R.color.colorEfs));
            buttonNO.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Declining the update continues the normal startup path.
                    alertDialog.dismiss();
                    initContentData();
                }
            });
        }
    }

    /**
     * Package Assets Folder에 있는 컨텐츠 데이터를
     * 내부 디렉토리로 복사
     */
    private void initContentData() {
        final AppDataManager adm = AppDataManager.getInstance();
        // The key includes the app version, so the asset copy runs once per installed version. A
        // failed copy leaves the key empty, so the copy is tried again on the next launch.
        final String cntVerKey = "copyCntVer_" + adm.getAppVersion(this);

        if (adm.loadData(cntVerKey).equals("")) {

            // Copies inside the Runnable given to timer_once, then goes back through
            // timer_once_uithread to request the content list, whether or not the copy succeeded.
            CommonUtil.timer_once(new Runnable() {

                @Override
                public void run() {
                    boolean res = adm.copyAllAssetFiles(IntroActivity.this);
                    if (res) adm.saveData(cntVerKey, "Y");

                    CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {

                        @Override
                        public void run() {
                            requestContentList();
                        }
                    }, 0);
                }
            }, 0);

        } else {
            // 컨텐츠 버전 확인하는 부분(페이지 파일들)
            requestContentList();
        }
    }

    /**
     * 전자도장 서버로부터 컨텐츠 업데이트 목록을 가져옴
     */
    private void requestContentList() {
        ESLog.d("requestContentList()");

        AppDataManager adm = AppDataManager.getInstance();

        Map<String, String> paramData = new HashMap<String, String>();
        paramData.put("appid", "com.ixrilor.stamp");
        paramData.put("os", "A");
        // Sends the stored content version as currver.
        paramData.put("currver", adm.loadData("cntsVer"));
        paramData.put("mode", "R");

        NetworkManager.getInstance().requestData(this, "https://core.stamp.example/cmm/contents", new JSONObject(paramData), new NetworkManager.OnDataListener() {

            @Override
            public void onSuccess(JSONObject json) throws Exception {

                // The reply must hold a list array and an integer lastver; if either is missing,
                // the exception leaves onSuccess and initPage is not reached from this path.
                ESLog.d("contents success : " + json.toString());

                // 파일 다운로드
                downloadContentList(json.getJSONArray("list"), json.getInt("lastver"));
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                ESLog.d("onError() : " + errorCode + " " + errorMsg);

                // 에러시 메인화면 로딩(LocalData 사용)
                initPage();
            }
        });
    }

    /**
     * DOWNLOAD contents(html, js,css 등 filedownload)
     * @param list   - 컨텐츠 목록
     * @param lastver- 서버의 마지막 버전
     */
    private void downloadContentList(final JSONArray list, final int lastver) {

        // Walks the list inside the Runnable given to timer_once. Each item needs a name and a
        // url; an exception for one item is printed and the loop moves on to the next item.
        CommonUtil.timer_once(new Runnable() {

            @Override
            public void run() {
                // Skipped paths, exceptions and failed downloads all count against successCount,
                // so cntsVer advances to lastver only when every item succeeds. With 3 items and 1
                // failure, 2 >= 3 is false. An empty list passes as 0 >= 0.
                int successCount = 0;
                for (int i = 0; i < list.length(); i++) {

                    try {
                        JSONObject item = list.getJSONObject(i);

                        // name is appended directly after /webApp, so it needs a leading slash:
                        // "/STAMP/a.js" lands in webApp/STAMP, while "a.js" gives webAppa.js,
                        // which isInsideDir rejects.
                        String fileFullPath = getFilesDir() + "/webApp" + item.getString("name");

                        if (!isInsideDir(new File(getFilesDir(), "webApp"), fileFullPath)) {
                            ESLog.w("Invalid content path : " + item.getString("name"));
                            continue;
                        }

                        String downloadUrl = item.getString("url");

                        boolean result = CommonUtil.downloadFromUrl(IntroActivity.this, downloadUrl, fileFullPath);

                        if (result) successCount++;

                        ESLog.i("Downlad File : " + downloadUrl + " => " + fileFullPath + " : " + (result ? "SUCCESS" : "FAILED"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 모든 파일이 다운로드되면 마지막 버전 적용
                if (successCount >= list.length()) {
                    AppDataManager.getInstance().saveData("cntsVer", String.valueOf(lastver));
                }

                // initPage runs afterwards in every case, using whatever files are present.
                CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {

                    @Override
                    public void run() {
                        initPage();
                    }
                }, 0);
            }
        }, 0);
    }

    /**
     * Resolves both paths canonically, so .. segments and symbolic links are followed before
     * comparing; "/../x" under webApp resolves beside webApp and fails. The appended separator
     * rejects the base directory itself and siblings such as webApp2. getCanonicalPath may throw
     * IOException, which the caller's catch treats as a failed item.
     */
    private static boolean isInsideDir(File baseDir, String path) throws IOException {
        String base = baseDir.getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Chooses intro.html when no custId is stored (null or empty) and main.html otherwise, both
     * under webApp/STAMP in the files directory. It loads that page in stampView, then hides the
     * loading dialog.
     */
    private void initPage() {

        AppDataManager adm = AppDataManager.getInstance();

        adm.putData("updateLogin", "Y");

        String filePath;
        String custId = adm.loadData("custId");
        if (custId == null || "".equals(custId)) {
            //로그인
            filePath = "STAMP/intro.html";
        } else {
            //메인
            filePath = "STAMP/main.html";
        }

        String startUrl = getFilesDir() + "/webApp/" + filePath;

        ESLog.d("Load Url : " + startUrl);

        if (stampView != null) stampView.showPage(startUrl, "none", "none");
        getLoadingDlg().hide();
    }

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * 구글 플레이 서비스를 사용할 수 있는지 검사
     * @return 사용 가능: true, 사용 불가: false
     */
    private boolean checkPlayServices() {
        // Returns false whenever Play services are missing. A user-resolvable problem shows the
        // Play services error dialog; any other problem finishes this activity.
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int resultCode = instance.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (instance.isUserResolvableError(resultCode)) {
                instance.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                ESLog.i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Firebase 사용을 위한 해시키 열기
     */
    private void getHashKey() {
        // Logs a Base64-encoded digest of each signing certificate under the tag ContentValues;
        // lookup or digest failures are only printed.
        try {
            for (Signature signature : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("ContentValues", "key_hash=" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
    }
}
