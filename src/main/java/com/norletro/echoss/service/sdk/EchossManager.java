/*
 * Holds SDK-wide settings in static fields and a lazily created singleton, and sets them from an
 * init response. initEchossLib uses a cached init response from SharedPreferences while it has not
 * expired; otherwise it sends a signed request with the device id and model to initUrl. A
 * successful reply goes to handleInitResult, which checks the package name against the registered
 * app ids, then applies the excluded-model flag, enabled pattern types, dot-count thresholds, ES06
 * text and DPI, notifies the listener, and caches fresh replies with an expiry. Touch logs, the
 * device id, location and localized messages are read by other SDK classes through protected
 * accessors. initEchossLib must set appContext before getEquipNo, saveData or loadData can do
 * their work.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.norletro.echoss.service.sdk.util.AES;
import com.norletro.echoss.service.sdk.util.SecureUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most settings are static so static getters can read them without an instance; location, equipNo
 * and the message table live on the singleton instead.
 */
public class EchossManager {
  
  private static Context appContext = null;
  protected static String appKey;
  protected static int eventGapLimit = 5;
  protected static boolean initDone;
  protected static String language;
  protected static String equipType;
  protected static String sessionToken;
  protected static String initUrl;
  protected static String logUrl;
  protected static String stampCallback;
  protected static String errorCallback;
  
  // radio info
  protected static String mcc = "";
  /**
   * These radio fields, with mcc above, start as empty strings and are copied as-is into every
   * touch log body.
   */
  protected static String mnc = "";
  protected static String cellId = "";
  protected static String lac = "";
  protected static String netType = "";
  protected static String baseStationId = "";
  protected static String cdmaLatitude = "";
  protected static String cdmaLongitude = "";
  
  // reference variables
  protected static int patternCount = 5;
  /**
   * Sent as sdkVer in touch logs, and used as the version field and digest input A of signed
   * requests.
   */
  private static String sdkVersion = "070001";
  private static boolean excludedModel = false;
  /**
   * One flag per pattern type index from 0 to patternCount-1; the constructor turns on type 0, and
   * a server ptnTyp value rewrites every flag.
   */
  private static boolean[] patternFlags = new boolean[patternCount];
  /**
   * The dot-count defaults here stay in force unless the init response supplies a value greater
   * than 1.
   */
  private static int touchDetectDotCount = 3;
  private static int authProcDotCount = 5;
  /**
   * sendTouchLog returns without logging when fewer dots than this were input.
   */
  private static int logTransmitDotCount = 3;  // by server
  private static int effectApplyDotCount = 3;  // by server
  /**
   * Filled from the init response's xdpi and ydpi when those strings are non-empty.
   */
  private static float dpiX = 0;
  private static float dpiY = 0;
  /**
   * Set true once a registered appId matches the package name, and set back to false when the
   * server marks the model as excluded.
   */
  private static boolean appRegistered = false;
  // special key for encryption
  private static String aesKey = "";
  /**
   * Receives the init outcome; both the network callbacks and handleInitResult report through it.
   */
  private static OnEchossManagerListener managerListener = null;


  /**
   * Created on first use by getMessage, or earlier by handleInitResult when the server sends an
   * ES06 override.
   */
  private HashMap<String, String> messages = null;
  /**
   * volatile so the double-checked locking in getInstance publishes a fully constructed object.
   */
  private static volatile EchossManager instance = null;

  private double latitude;
  private double longitude;
  /**
   * Cached device identifier; an empty string means getEquipNo still has to resolve it.
   */
  private String equipNo = "";
  
  protected EchossManager() {
    // patternFlags is static, so this default is shared SDK-wide and is overwritten by any later
    // ptnTyp.
    patternFlags[0] = true;
  }

  protected final String getMessage(String key) {
    // The table is filled only while messages is null; a missing key, including every key for a
    // language other than ko, en, ja, zh or es, yields an empty string rather than null.
    if (messages == null) {
      messages = new HashMap<>();

      if (language != null && language.equals("ko")) {
        messages.put("ES01", "네트워크 연결이 원활하지 않습니다. 3G, LTE 또는 Wifi 연결을 확인해주세요.");
        messages.put("ES02", "echoss Stamp서비스가 지원하지 않는 브라우저입니다. 이용에 불편을 드려 죄송합니다.");
        messages.put("ES03", "echoss Stamp서비스가 지원되지 않는 휴대폰 단말입니다. 이용에 불편을 드려 죄송합니다.");
        messages.put("ES04", "App ID가 올바르지 않아 SDK를 사용할 수 없습니다. 초기화를 다시 시도해 주시기 바랍니다.");
        messages.put("ES05", "SDK가 정상적으로 초기화되지 않아 SDK 사용할 수 없습니다.");
        messages.put("ES06", "정확한 승인을 위해 도장을 1초간 지그시 눌러 다시 찍어주세요.");
        messages.put("ES07", "인증 중입니다. 결과를 확인한 후 도장을 찍어주세요.");
        messages.put("ES08", "화면을 세로방향으로 돌려서 도장을 찍어주세요.");
      } else if (language != null && language.equals("en")) {
        messages.put("ES01", "No network connection found. Try again after connecting to Wi-Fi or your mobile data network.");
        messages.put("ES02", "Not supported browser. Sorry for any inconvenience.");
        messages.put("ES03", "Not supported mobile device. Sorry for any inconvenience.");
        messages.put("ES04", "The SDK cannot be used because the App ID is not valid. Please try initializing again.");
        messages.put("ES05", "SDK is not successfully initialized for use.");
        messages.put("ES06", "Please gently press the stamp 1 second for accurate certification.");
        messages.put("ES07", "Certifying. Please stamp again after checking the result.");
        messages.put("ES08", "Rotate the screen to display height-wise for stamping.");
      } else if (language != null && language.equals("ja")) {
        messages.put("ES01", "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。");
        messages.put("ES02", "支援しないブラウザです 利用に不便をお掛けして申し訳ありません。");
        messages.put("ES03", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
        messages.put("ES04", "App IDが正しくないため SDKはご利用いただけません。 初期化を実施し、再度お試しください。");
        messages.put("ES05", "SDKが正常に初期化されず、SDK使用できません。");
        messages.put("ES06", "正確な承認のために再入力が必要です 改めて押してください。");
        messages.put("ES07", "認証中です。結果を確認した後スタンプをください。");
        messages.put("ES08", "縦方向の画面でスタンプを押してください。");
      } else if (language != null && language.equals("zh")) {
        messages.put("ES01", "網路無法連線，請連上 WI-FI 或行動數據後再試一次");
        messages.put("ES02", "無法支援此瀏覽器，造成您的困擾我們深感抱歉");
        messages.put("ES03", "無法支援此裝置，造成您的困擾我們深感抱歉");
        messages.put("ES04", "無效的 App ID，請聯繫系統管理員");
        messages.put("ES05", "SDK 啟動失敗，請重新開啟 App");
        messages.put("ES06", "蓋章時請維持一秒鐘，以取得更精確的資訊");
        messages.put("ES07", "處理中，請等待結果出現後再蓋章");
        messages.put("ES08", "要蓋章時，請旋轉螢幕成為直立方向");
      } else if (language != null && language.equals("es")) {
        messages.put("ES01", "No hay conexión de red encontrada. Inténtalo de nuevo después de ser conectado a Wi-Fi o la red móvil de datos.");
        messages.put("ES02", "No es compatible con el navegador. Disculpe las molestias.");
        messages.put("ES03", "No es compatible con dispositivos móviles. Disculpe las molestias.");
        messages.put("ES04", "No se puede utilizar el servicio debido a la ID de aplicación no válido. Por favor, póngase en contacto con el administrador.");
        messages.put("ES05", "SDK no se ha inicializado correctamente para su uso. Por favor, apague y reinicie la aplicación de nuevo.");
        messages.put("ES06", "Por favor, ponga el segundo sello 1 para obtener información más precisa sello.");
        messages.put("ES07", "En curso. Por favor, puso el sello después de ver el resultado.");
        messages.put("ES08", "Girar la pantalla para mostrar la altura a gota para estampar.");
      }
    }
    String data = messages.get(key);
    if (data == null) data = "";
    return data;
  }
  
  protected static boolean isExcludedModel() {
    return excludedModel;
  }
  
  protected static boolean isPatternEnabled(int patternType) {
    // Indices at or above patternCount return false instead of reading past the array; with 5
    // types, type 7 gives false.
    if (patternType < patternCount) {
      return patternFlags[patternType];
    } else {
      return false;
    }
  }
  
  protected static int getTouchDetectDotCount() {
    return touchDetectDotCount;
  }
  
  protected static int getAuthProcDotCount() {
    return authProcDotCount;
  }
  
  protected static int getEffectApplyDotCount() {
    return effectApplyDotCount;
  }
  
  protected static boolean isAppRegistered() {
    return appRegistered;
  }
  
  // 라이브러리 초기화
  public static void initEchossLib(Context context, OnEchossManagerListener listener) {
    // AES.encrypt gets the package name and its Base64 form, in the same argument order
    // buildSignedRequest uses for data and key, and the result becomes aesKey. If encryption
    // throws, aesKey keeps its previous value.
    String setkey = "";
    try {
      final String base64Data = Base64.encodeToString(context.getPackageName().getBytes("UTF-8"), Base64.NO_WRAP);
      final String aesCbcPkcs7ResultStr = AES.encrypt(context.getPackageName(), base64Data);
      setkey = aesCbcPkcs7ResultStr;
      aesKey = setkey;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Must happen before loadData below, which returns an empty string while appContext is null,
    // and before getEquipNo, which reads it directly.
    appContext = context;
    managerListener = listener;




    // key name + data
    final String cachedData = EchossManager.getInstance().loadData(appKey + "data");
    final String cachedExpiry = EchossManager.getInstance().loadData(appKey);

    long expiryTime = 0;

    if (cachedExpiry != null && !cachedExpiry.equals("")) {
      // A non-numeric stored expiry throws NumberFormatException here.
      expiryTime = Long.parseLong(cachedExpiry);
    }
    long curTime = System.currentTimeMillis();
    // The cache skips the network only while both values exist and the expiry is not yet past;
    // with expiry 1000, a current time of 999 uses the cache and 1001 refetches.
    if (cachedData != null && !cachedData.equals("") && cachedExpiry != null && !cachedExpiry.equals("") && expiryTime >= curTime) {
      applyCachedData(cachedData);
      return;
    }





    // Order matters: buildSignedRequest joins the entries as equipNo=...&modlNm=..., and that
    // exact string is encrypted and hashed.
    ArrayList<AbstractMap.SimpleEntry> params = new ArrayList<>();
    AbstractMap.SimpleEntry equipNo = new AbstractMap.SimpleEntry("equipNo", EchossManager.getInstance().getEquipNo());
    AbstractMap.SimpleEntry modelNm = new AbstractMap.SimpleEntry("modlNm", Build.MODEL);

    params.add(equipNo);
    params.add(modelNm);

    // 초기화 파라미터 전송 필요
    JSONObject requestData = null;
    try {
      // The signed fields version, s, p and c share one object with the plain key, language and
      // equipment type.
      requestData = EchossManager.getInstance().buildSignedRequest(params);
      requestData.put("key", appKey);
      requestData.put("lang", language);
      requestData.put("equipTyp", equipType);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    NetworkManager.getInstance().requestData(appContext, initUrl, requestData, new NetworkManager.OnDataListener() {

      @Override
      public void onSuccess(JSONObject result) throws Exception {
        // 전송 결과 결과 수신
        String resCd = result.getString("resCd");
        // Any resCd other than "0000" is a failure; stored data, even if expired, is preferred to
        // reporting the error.
        if (!resCd.equals("0000")) {
          // 저장된 data가 있다면 전송 오류가 발생해도 저장된 데이터를 사용
          if (cachedData != null && !cachedData.equals("") && cachedExpiry != null && !cachedExpiry.equals("")) {
            applyCachedData(cachedData);
            return;
          } else {
            if (managerListener != null) {
              managerListener.OnInitError(resCd, result.getString("resMsg"));
            }
          }
        } else {
          EchossManager.getInstance().handleInitResult(result, false);
        }
      }

      @Override
      public void onError(String cd, String msg) {
        // Network 등 전송 오류 메시지 리턴 시
        // 데이터가 있는 경우 전송 오류가 발생해도 데이터 사용
        if (cachedData != null && !cachedData.equals("") && cachedExpiry != null && !cachedExpiry.equals("")) {
          applyCachedData(cachedData);
          return;
        } else {
          EchossLog.d("onError() : " + cd + " " + msg);
          managerListener.OnInitError(cd, msg);
        }
      }
    });


  }
  /**
   * Replays a stored response with isCachedData true so it is not saved again; unparsable cache is
   * only printed, and no listener callback fires.
   */
  private static void applyCachedData(String cachedData) {
    try {
      JSONObject jsonData = new JSONObject(cachedData);
      EchossManager.getInstance().handleInitResult(jsonData, true);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  /**
   * Returns the Base64 SHA digest of the first signature that hashes, or an empty string if the
   * package is not found or no digest succeeds. Base64.DEFAULT ends the string with a newline.
   */
  protected static String getSignatureHash(Context context) {
    try {
      String packageName = context.getPackageName();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      for (Signature signature: packageInfo.signatures) {
        try {
          MessageDigest md = MessageDigest.getInstance("SHA");
          md.update(signature.toByteArray());
          return Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return "";
  }
  // 캐시 데이터 저장 후 리턴
  public void saveData(String key, String data) {
    // Writes made before a context is set are dropped; commit writes synchronously, and its
    // success flag is ignored.
    if (appContext == null) return;
    SharedPreferences pref = appContext.getSharedPreferences("echossCache", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(key, data);
    editor.commit();
  }
  // 캐시 데이터 로딩 후 리턴
  public String loadData(String key) {
    // Returns an empty string both before initialization and for missing keys, so callers cannot
    // tell the two apart.
    if (appContext == null) {
      return "";
    }
    SharedPreferences pref = appContext.getSharedPreferences("echossCache", Context.MODE_PRIVATE);
    String data = pref.getString(key, "");
    return data;
  }
  
  protected static Context getContext() {
    return appContext;
  }
  
  /**
   * Double-checked locking: only the first caller past the null check inside the lock creates the
   * instance.
   */
  protected static EchossManager getInstance() {
    if (instance == null) {
      synchronized (EchossManager.class) {
        if (instance == null) {
          instance = new EchossManager();
        }
      }
    }
    return instance;
  }
  
  protected static EchossManager getInstanceWithContext(Context ctx) {
    // Overwrites the shared appContext on every call, even when the instance already exists.
    appContext = ctx;
    if (instance == null) {
      synchronized (EchossManager.class) {
        if (instance == null) {
          instance = new EchossManager();
        }
      }
    }
    return instance;
  }
  
  public static void setLoc(String lat, String lon) {
    EchossManager instance = EchossManager.getInstance();
    // Parsing happens field by field, so a bad lon throws after latitude is already updated and
    // leaves the old longitude.
    instance.latitude = Double.parseDouble(lat);
    instance.longitude = Double.parseDouble(lon);
  }
  
  // 로그 전송 메서드
  protected final void sendTouchLog(final int dotNumber, final boolean isValidPattern, final String disposition) {
    // With the default threshold of 3, a 2-dot input returns here and is never logged.
    if (dotNumber < logTransmitDotCount) return;
    // Yields 14 digits, 8 for the date and 6 for the time, which are split below into tchDt and
    // tchTm.
    final String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
    EchossLog.d("LOG -- max Count : " + dotNumber + " Magic Finger : " + isValidPattern + " code : " + disposition);
    try {
      new Thread(new Runnable() {

        @Override
        public void run() {
          JSONObject body = new JSONObject();
          try {
            // 필수정보 들어감
            body.put("key", appKey);
            body.put("equipNo", getEquipNo());
            body.put("osTyp", "A");
            body.put("osVer", Build.VERSION.RELEASE);
            body.put("modlNm", Build.MODEL);
            body.put("sdkVer", sdkVersion);		// 버전 정보
            body.put("tchTyp", disposition);		// 결과코드
            body.put("inputDotCnt", String.valueOf(dotNumber));		// 입력점 갯수
            body.put("mgcFgrYn", isValidPattern ? "Y" : "N");
            // header dateTime YYYYMMDDHHMMSS  ==>  날짜 8자리 + 시간정보 6자리
            body.put("tchDt", timestamp.substring(0, 8));		// 날짜정보 (8자리)
            body.put("tchTm", timestamp.substring(8, 14));	// 시간정보 (6자리)
            // Network info
            body.put("netTyp", netType);
            body.put("mcc", mcc);
            body.put("mnc", mnc);
            body.put("lac", lac);
            body.put("cellId", cellId);
            body.put("basestationId", baseStationId);
            body.put("cdmaLati", cdmaLatitude);
            body.put("cdmaLongti", cdmaLongitude);
            // lat, lon
            double lat = EchossManager.getInstanceWithContext(EchossManager.getContext()).getLatitude();
            double lon = EchossManager.getInstanceWithContext(EchossManager.getContext()).getLongitude();
            body.put("lati", String.valueOf(lat));
            body.put("longti", String.valueOf(lon));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // No listener is passed, so the log request's outcome is not examined.
          NetworkManager.getInstance().requestData(appContext, logUrl, body, null);
        }
      }).run();
    } catch (Exception e) {
    }
  }
  
  protected final String getEquipNo() {
    TelephonyManager manager;
    
    // Resolved once per instance: the TelephonyManager device id when READ_PHONE_STATE is granted,
    // otherwise ANDROID_ID, otherwise a random UUID.
    if (equipNo.equals("")) {
      if (appContext.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
        manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getDeviceId() != null) {
          equipNo = manager.getDeviceId().trim();
        }
      }
      EchossLog.d("EQUIP NO - TelephonyManager : " + equipNo);
      if (equipNo.equals("")) {
        equipNo = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
      }
      EchossLog.d("EQUIP NO - Android ID : " + equipNo);
      // One specific ANDROID_ID value and an empty result both fall back to a random UUID, which
      // is kept only in this field, so a new process gets a new one.
      if ("9774d56d682e549c".equals(equipNo) || "".equals(equipNo)) {
        equipNo = UUID.randomUUID().toString();
      }
    }
    return equipNo;
  }
  protected final double getLatitude() {
    return latitude;
  }
  
  protected final double getLongitude() {
    return longitude;
  }
  
  protected final JSONObject buildSignedRequest(ArrayList<AbstractMap.SimpleEntry> params) throws JSONException {
    String c, s;
    
    // Joins the entries as key=value pairs with & and no URL encoding; [(equipNo,X),(modlNm,Y)]
    // gives "equipNo=X&modlNm=Y".
    String data = "";
    for (int i=0; i<params.size(); i++) {
      if (i == 0) {
        data += params.get(i).getKey() + "=" + params.get(i).getValue();
      } else {
        data += "&" + params.get(i).getKey() + "=" + params.get(i).getValue();
      }
    }

    // A is the SDK version, B the device id, S the current time in milliseconds as a decimal
    // string.
    String A = sdkVersion;
    String B = getEquipNo();
    String S = String.valueOf(System.currentTimeMillis());

    // With H being SecureUtil's digest: dig1 = H(S+B), dig2 = H(dig1), and dig3 = H of dig2
    // followed by A; dig3 goes to the debug log.
    byte[] dig1 = SecureUtil.newDigest().digest((S + B).getBytes());
    byte[] dig2 = SecureUtil.newDigest().digest(dig1);
    MessageDigest md3 = SecureUtil.newDigest();
    md3.update(dig2);
    byte[] dig3 = md3.digest(A.getBytes());
    
    String pString = "";
    try {
      // p is the timestamp followed by the joined params, encrypted with the key derived in
      // initEchossLib; if encryption fails, p is sent as an empty string.
      pString = AES.encrypt(S + data, aesKey);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    EchossLog.d("asHex(A):" + AES.asHex(dig3));

    // c
    MessageDigest md4 = SecureUtil.newDigest();
    // c hashes S, data, dig1 and A in that order, tying the timestamp, params and device-id hash
    // together; s is the hex of dig1.
    md4.update(S.getBytes());
    md4.update(data.getBytes());
    md4.update(dig1);
    byte[] dig4 = md4.digest(A.getBytes());

    s = SecureUtil.tohex(dig1);
    c = SecureUtil.tohex(dig4);
    
    JSONObject result = new JSONObject();
    
    result.put("version", A);
    result.put("s", s);
    result.put("p", pString);
    result.put("c", c);

    return result;
  }

  private void handleInitResult(JSONObject jsonObject, boolean isCachedData) {
    try {
      JSONObject body =  jsonObject.getJSONObject("result");
      EchossLog.d("SB4010.action Result : " + body.toString());
      // The app counts as registered only if some rec entry's appId equals this package name;
      // otherwise ES04 is reported and no other setting is applied.
      JSONArray JA_rec = body.getJSONArray("rec");
      if (JA_rec == null) {
        // App Id not registered
        if (managerListener != null) {
          managerListener.OnInitError("ES04", getMessage("ES04"));
        }
        return;
      } else {
        String packageName = appContext.getPackageName();
        for (int i=0;i<JA_rec.length();i++) {
          JSONObject JO_rec = (JSONObject) JA_rec.getJSONObject(i);
          String regAppId = JO_rec.getString("appId");

          if (regAppId != null && regAppId.equals(packageName)) {
            appRegistered = true;
            break;
          }
        }
        if (!appRegistered) {
          // App Id not registered
          if (managerListener != null) {
            managerListener.OnInitError("ES04", getMessage("ES04"));
          }
          return;
        }
      }

      // Check excluded models
      if (body.has("excptModlYn")) {
        // An excptModlYn of "Y" revokes registration and returns before patterns, thresholds or
        // DPI are applied.
        String excptModlYn = body.getString("excptModlYn");
        if (excptModlYn != null && excptModlYn.equals("Y")) {
          appRegistered = false;
          excludedModel = true;
          if (managerListener != null) {
            managerListener.OnInitError("ES03", getMessage("ES03"));
          }
          return;
        }
      }
      if (body.has("ptnTyp")) {
        // Each index is enabled if its digit appears anywhere in ptnTyp; "024" enables 0, 2 and 4
        // and disables 1 and 3.
        String ptnTyp = body.getString("ptnTyp");
        for (int i = 0; i < patternCount; i++) {
          if (ptnTyp.indexOf(String.valueOf(i)) >= 0) {
            patternFlags[i] = true;
          } else {
            patternFlags[i] = false;
          }
        }
      }

      // For each threshold, a missing key, a null or a value of 1 or less keeps the current
      // setting; 4 replaces it.
      if (body.has("tchDtectDotCnt")) {
        if (!body.isNull("tchDtectDotCnt")) {
          int value = body.getInt("tchDtectDotCnt");
          if (value > 1) {
            touchDetectDotCount = value;
          }
        }
      }
      if (body.has("authProcDotCnt")) {
        if (!body.isNull("authProcDotCnt")) {
          int value = body.getInt("authProcDotCnt");
          if (value > 1) {
            authProcDotCount = value;
          }
        }
      }
      if (body.has("logTrsmDotCnt")) {
        if (!body.isNull("logTrsmDotCnt")) {
          int value = body.getInt("logTrsmDotCnt");
          if (value > 1) {
            logTransmitDotCount = value;
          }
        }
      }
      if (body.has("efectAplyDotCnt")) {
        if (!body.isNull("efectAplyDotCnt")) {
          int value = body.getInt("efectAplyDotCnt");
          if (value > 1) {
            effectApplyDotCount = value;
          }
        }
      }
      if (body.has("expoMsg")) {
        if (!body.isNull("expoMsg")) {
          String msg = body.getString("expoMsg");
          // A non-empty server message replaces ES06 whatever the language.
          if (msg != null && !msg.equals("")) {
            if (messages == null) {
              messages = new HashMap<String, String>();
            }
            messages.put("ES06", msg);
          }

        }
      }

      // DPI
      String xdpi = body.getString("xdpi");
      // Both xdpi and ydpi must be present, or getString throws into the outer catch as error 9999
      // after the earlier settings were already applied.
      String ydpi = body.getString("ydpi");
      if (xdpi != null && !xdpi.equals("")) {
        dpiX = (float) body.getDouble("xdpi");
      }
      if (ydpi != null && !ydpi.equals("")) {
        dpiY = (float) body.getDouble("ydpi");
      }
      EchossLog.d("DPI : (" + xdpi + "," + ydpi + ")" +
        "\n터치 인식 허용 점수 : " + touchDetectDotCount + "점 이상" +
        "\n승인처리 점수 : " + authProcDotCount + "점 이상" +
        "\n로그 전송 점수 : " + logTransmitDotCount + "점 이상" +
        "\n메시지 점수 : " + effectApplyDotCount + "점 이상" +
        "\n전송메시지 : " + getMessage("ES06"));
      // OnInit fires before the cache is written, for both fresh and cached responses.
      if (managerListener != null) {
        managerListener.OnInit();
      }

      // 캐시 데이터 사용한 경우가 아니면
      try {
        // Fresh responses are cached for refshRate days; 7 gives now plus 604800000 ms. A missing
        // refshRate throws a JSONException that is swallowed, so init still counts as done.
        if (!isCachedData) {
          // refshRate: 캐시 유효 일수
          if (body.getString("refshRate") != null && !body.getString("refshRate").equals("")) {
            int refreshRate = Integer.parseInt(body.getString("refshRate"));
            long expiredTime = System.currentTimeMillis() + (refreshRate * 24L * 60 * 60 * 1000);
            EchossManager.getInstance().saveData(appKey, Long.toString(expiredTime));
            // 전체 initResult 저장
            EchossManager.getInstance().saveData(appKey + "data", jsonObject.toString());
          }
        }
      } catch (JSONException je) {}
    } catch (Exception e) {
      // A non-JSON failure, such as a non-numeric refshRate, lands here too, after OnInit has
      // already been called.
      e.printStackTrace();
      managerListener.OnInitError("9999", e.getMessage());
    }
  }

  /**
   * Init outcome callbacks: OnInit after settings are applied; OnInitError with ES03, ES04, 9999,
   * the server's resCd or the network layer's code.
   */
  public interface OnEchossManagerListener {
    public void OnInit();
    public void OnInitError(String errorCode, String errorMessage);
  }
}
