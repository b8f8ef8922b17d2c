/*
 * Turns a WebView into a touch-pattern capture surface: touch events are watched before the page
 * gets them, and a summary of the multi-finger gesture is handed to page script.
 * dispatchTouchEvent resets its gesture state on ACTION_DOWN, appends each event to a text trace,
 * tracks how the pointer count rises and falls, and stores frames of pointer positions. On
 * ACTION_UP or ACTION_CANCEL it calls submitTouchData. That method checks the network and app
 * registration, then builds device, sample, location and network fields, gets them signed by
 * EchossManager, and passes the result to a JavaScript callback through loadUrl.
 * init(DisplayMetrics) has to be called before a gesture is submitted, because submission reads
 * those metrics.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.ixrilor.stamp.network.NetworkCheck;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StampBaseWebView extends WebView {
    /**
     * Static, so the value set through any instance is the one every instance and the static
     * getter sees; the last call wins.
     */
    private static String clientId;
    private static String clientSecret;
    private Context context;
    private DisplayMetrics displayMetrics;
    /**
     * When true, dispatchTouchEvent skips all capture and passes events straight to the WebView.
     */
    private boolean stampDisabled = false;
    /**
     * Read by finishDispatch: a pointer-down that brings the count above this value is rewritten
     * as a cancel before the WebView sees it.
     */
    private int allowingTouchPointCount = 1;

    // 날인 디스패치 영역 shared variable
    private long downTime = 0;
    /**
     * Milliseconds from downTime to the previous non-move event; a state change only counts once
     * eventGapLimit has passed beyond it.
     */
    private int lastEventElapsed = 0;
    /**
     * Pointer count recorded at the previous non-move event; while touchSequenceActive is true,
     * this count is what gets marked in pointerSeen.
     */
    private int currentPointerCount = 0;
    /**
     * Reset to 5 on ACTION_DOWN, so the first count seen after the first pointer-up counts as a
     * change unless it is also 5.
     */
    private int lastPointerCount = 5;
    /**
     * True from ACTION_DOWN until the first ACTION_POINTER_UP; it switches how dispatchTouchEvent
     * records counts.
     */
    private boolean touchSequenceActive = true;
    /**
     * Holds the first recorded count above 1; when a later count falls below it, the stored frames
     * are reordered and the peak is lowered.
     */
    private int peakPointerCount = 0;
    /**
     * One flag per pointer count up to patternCount - 1; submitTouchData checks the flags against
     * EchossManager.isPatternEnabled.
     */
    private boolean[] pointerSeen = new boolean[EchossManager.patternCount];

    /**
     * Highest pointer count that led to a capture in the current gesture; a new frame is only
     * taken when the count reaches or matches it.
     */
    private int maxPointerCount = 0;
    /**
     * Each frame has patternCount entries in parent coordinates, with slots beyond the live
     * pointer count padded with (-1, -1, -1).
     */
    private ArrayList<ArrayList<EchossPoint>> sampleFrames = new ArrayList<ArrayList<EchossPoint>>();
    /**
     * Snapshot of all pointers when the count is between the detect and auth thresholds; it is
     * replaced on each new maximum.
     */
    private ArrayList<EchossPoint> pendingPoints = new ArrayList<EchossPoint>();

    /**
     * Rebuilt on each submission with device and sample fields, then cleared after the signed
     * request is sent.
     */
    public ArrayList<AbstractMap.SimpleEntry> _touchFormData = null;
    /**
     * Wall-clock time of the last accepted submission; 0 means none, which turns off the
     * one-second throttle.
     */
    private long lastSubmitTime = 0;
    /**
     * Null until the first ACTION_DOWN sets it to ""; after that each traced event adds a
     * "count+time+points^" segment.
     */
    private String touchTrace = null;
    /**
     * Cleared on ACTION_DOWN and set once a request is sent, so a later UP or CANCEL in the same
     * gesture does not submit again.
     */
    private boolean hasSubmitted = false;

    public void echossDisableStamp(boolean state) {
        this.stampDisabled = state;
    }

    public void setLocation(String lati, String longti) {
        // Stores the values in EchossManager; submitTouchData later reads the latitude and
        // longitude back from the manager instance.
        EchossManager.setLoc(lati, longti);
    }

    public StampBaseWebView(Context context) {
        super(context);
        initialize(context);
    }

    public StampBaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public StampBaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context c) {
        // In a layout editor preview no state is built and no script interface is registered.
        if (this.isInEditMode())
            return;

        context = c;

        _touchFormData = new ArrayList<AbstractMap.SimpleEntry>();

        // Starts the frame list and pointerSeen flags cleared, as they would be after a finished
        // gesture.
        reset();
        // Page script reaches an EchossJSInterface bound to this view under the name
        // echossPlatformContext.
        addJavascriptInterface(new EchossJSInterface(c, this), "echossPlatformContext");
    }

    public void setClientID(String id) {
        clientId = id;
    }

    public void setclientSecret(String secret) {
        clientSecret = secret;
    }

    public static String getClientID() {
        return clientId;
    }

    public static String getclientSecret() {
        return clientSecret;
    }

    /**
     * DPI 를 지정한다.
     * @param dm DisplayMetrics
     */
    public void init(DisplayMetrics dm) {
        // submitTouchData reads dpi, density and pixel sizes from these metrics.
        displayMetrics = dm;
    }

    /**
     * 허용되는 터치 포인트 수를 지정한다.
     * default : 1 점 터치
     * @param count
     */
    public void setAllowingTouchPointCount(int count) {
        // Compared with event.getPointerCount() in finishDispatch; the default of 1 cancels any
        // second finger sent on to the WebView.
        allowingTouchPointCount = count;
    }

    public int getAllowingTouchPointCount() {
        return allowingTouchPointCount;
    }

    /**
     * Reorders pointer slots across the stored frames so they line up with the pointers still
     * down. It takes the first frame whose last slot is filled and maps each live pointer to the
     * slot at the smallest |dx|+|dy|. Slots claimed this way go first and unclaimed slots follow
     * in ascending order. For example, with 5 slots and two pointers nearest slots 3 and 1, the
     * order is [3,1,0,2,4], so a frame [a,b,c,d,e] becomes [d,b,a,c,e].
     */
    private void reorderSamples(MotionEvent event) {
        int eventPointerCount = event.getPointerCount();

        int firstIdx = -1;
        for (int i = 0; i < sampleFrames.size(); i++) {
            ArrayList<EchossPoint> samples = sampleFrames.get(i);
            if (samples.size() > EchossManager.patternCount)
                continue;
            // A padded last slot means the frame was captured with fewer than patternCount
            // pointers, so it cannot serve as the reference.
            if (samples.get(EchossManager.patternCount - 1).x == -1.0F) {
                continue;
            }
            firstIdx = i;
            break;
        }

        if (firstIdx == -1)
            return;

        // 0 <= index < 5
        int[] nearestSlots = new int[eventPointerCount];

        ArrayList<EchossPoint> samples = sampleFrames.get(firstIdx);
        for (int i = 0; i < eventPointerCount; i++) {
            float ex = event.getX(i);
            float ey = event.getY(i);
            int eIndex = -1;
            // Any slot nearer than 9999 replaces the current best; if none is nearer, the pointer
            // keeps -1.
            float minDist = 9999F;
            for (int j = 0; j < EchossManager.patternCount; j++) {
                EchossPoint p = samples.get(j);
                float curMin = Math.abs(ex - p.x) + Math.abs(ey - p.y);
                if (curMin < minDist) {
                    minDist = curMin;
                    eIndex = j;
                }
            }
            nearestSlots[i] = eIndex;
        }

        // Removes each claimed slot from the full index list once, leaving the slots no live
        // pointer matched.
        ArrayList<Integer> restIdx = new ArrayList<Integer>();
        for (int i = 0; i < EchossManager.patternCount; i++) {
            restIdx.add(i);
        }

        for (int i = 0; i < eventPointerCount; i++) {
            int restCnt = restIdx.size();
            for (int j = 0; j < restCnt; j++) {
                if (nearestSlots[i] == restIdx.get(j)) {
                    restIdx.remove(j);
                    break;
                }
            }
        }

        ArrayList<Integer> orderList = new ArrayList<Integer>();
        for (int i = 0; i < eventPointerCount; i++) {

            orderList.add(nearestSlots[i]);
        }

        for (int i = 0; i < restIdx.size(); i++) {
            orderList.add(restIdx.get(i));
        }

        // Only complete frames are rewritten, using the same rule that picked the reference frame.
        for (int i = 0; i < sampleFrames.size(); i++) {
            ArrayList<EchossPoint> frame = sampleFrames.get(i);

            if (frame.size() > EchossManager.patternCount)
                continue;
            if (frame.get(EchossManager.patternCount - 1).x == -1.0F)
                continue;
            // 점 순서 수정
            ArrayList<EchossPoint> tmp = new ArrayList<EchossPoint>();

            for (int j = 0; j < orderList.size(); j++) {
                tmp.add(frame.get(orderList.get(j)));
            }
            // Removing and inserting at the same index keeps the frame's position, so the loop
            // index stays valid.
            sampleFrames.remove(i);
            sampleFrames.add(i, tmp);
        }
    }

    public void onError(String errCode, String errMessage) {
        // The JavaScript callback name is taken from EchossManager.errorCallback and receives the
        // code and the message as quoted strings.
        loadUrl("javascript:" + EchossManager.errorCallback + "('"
                + errCode
                + "','" + errMessage
                + "');");
    }


    public String getHashKey() {
        return EchossManager.getSignatureHash(getContext());
    }

    /**
     * getAction() carries pointer-index bits for pointer down/up on secondary pointers, so those
     * values miss the first switch and are matched again by their masked action.
     */
    public static String eventActionToString(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return "Down";
            case MotionEvent.ACTION_MOVE:
                return "Move";
            case MotionEvent.ACTION_CANCEL:
                return "Cancel";
            case MotionEvent.ACTION_OUTSIDE:
                return "Outside";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";
            case MotionEvent.ACTION_UP:
                return "Up";
            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";
            default:
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        return "Pointer Down";
                    case MotionEvent.ACTION_POINTER_UP:
                        return "Pointer Up";
                    default:
                        return "";
                }
        }
    }

    // 날인 처리하지 않고 dispatchTouchEvent(event) 를 호출하고 리턴
    private boolean finishDispatch(MotionEvent event, boolean aResult) {
        // 다점 터치 처리
        if (event.getPointerCount() > allowingTouchPointCount) {
            // Turning the extra pointer-down into ACTION_CANCEL makes the WebView end the gesture
            // instead of seeing a multi-touch it should not handle.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // 다중 터치 방지인 경우 Cancel 이벤트를 보내고 dispatchTouchEvent 메소드 탈출
                EchossLog.d("handleDispatchTouchEventResult -- Cancel");
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }

        // The WebView's own return value is dropped; the caller gets aResult.
        super.dispatchTouchEvent(event);

        return aResult;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 날인 기능을 사용하지 않기 위한 처리
        if (stampDisabled) {
            return super.dispatchTouchEvent(event);
        }

        int curPointerCount = event.getPointerCount();

        // 현재 이벤트 발생한 터치 포인트
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every per-gesture counter starts fresh here; submission state is cleared
                // separately further down.
                downTime = event.getEventTime();
                currentPointerCount = 0;
                touchSequenceActive = true;
                lastEventElapsed = 0;
                lastPointerCount = 5;
                touchTrace = "";
                break;
        }

        // Because touchTrace is "" right after ACTION_DOWN, the down event itself is not traced;
        // the trace starts at the first ACTION_POINTER_DOWN. For example, two pointers 15 ms after
        // down give "2+015+D,x1,y1+D,x2,y2^".
        if (!touchTrace.equals("") || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { // Down 구간 부터만 이벤트 정보를(Down, Move, Up) 반영한다.
            int timeGap = (int) (event.getEventTime() - downTime);

            String actionString = "D";
            // "D" also covers down, pointer-down and cancel; only move and the two up actions get
            // their own codes.
            if (event.getAction() == MotionEvent.ACTION_MOVE)
                actionString = "M";
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
                actionString = "U";

            touchTrace += curPointerCount + "+" + String.format("%03d", timeGap);
            for (int i = 0; i < curPointerCount; i++) {
                // Adding getLeft()/getTop() moves the coordinates from this view's space into its
                // parent's.
                touchTrace += "+" + actionString + "," + (event.getX(i) + getLeft()) + "," + (event.getY(i) + getTop());
            }
            touchTrace += "^";
        }

        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            // Move 케이스에서는 state check 를 하지 않는다.
            // action check
            int timeGap = (int) (event.getEventTime() - downTime);

            // State changes are only counted when this event comes more than eventGapLimit ms after
            // the previous non-move event. lastEventElapsed is updated regardless, so a burst of
            // close events extends the window.
            if (timeGap > lastEventElapsed + EchossManager.eventGapLimit) {
                // Before the first pointer-up, the count held from the previous event is marked.
                // If eventGapLimit is below 200: down at 0 ms, then pointer-downs at 200 and 400
                // ms mark counts 1 and 2 and set peakPointerCount to 2.
                if (touchSequenceActive) {
                    if (currentPointerCount < EchossManager.patternCount)
                        pointerSeen[currentPointerCount] = true;

                    if (peakPointerCount == 0 && currentPointerCount > 1)
                        peakPointerCount = currentPointerCount;
                } else if (lastPointerCount != curPointerCount) {
                    if (curPointerCount < EchossManager.patternCount)
                        pointerSeen[curPointerCount] = true;

                    // A drop below the peak means fingers were lifted, so the stored slots are
                    // realigned to the pointers that remain.
                    if (peakPointerCount > curPointerCount) {
                        reorderSamples(event);
                        peakPointerCount = curPointerCount;
                    }

                    lastPointerCount = curPointerCount;
                }
            }

            // Updated even when the gap was too short, so a burst of close events keeps pushing
            // the window forward.
            lastEventElapsed = timeGap;

            currentPointerCount = curPointerCount;

            if (touchSequenceActive) {
                // The first finger lift ends the rising phase for the rest of the gesture.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    touchSequenceActive = false;
                }
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hasSubmitted = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Once a request has gone out for this gesture, later ends are only forwarded.
                if (hasSubmitted) {
                    return finishDispatch(event, true);
                }

                // A false result (too few pointers, no network, app not registered) lets the event
                // fall through to capture and forwarding below.
                boolean submitResult = submitTouchData(0);

                if (submitResult)
                    return finishDispatch(event, submitResult);

                break;
        }

        // pointer count check
        if (curPointerCount >= EchossManager.getAuthProcDotCount()) {
            if (maxPointerCount <= curPointerCount) {
                maxPointerCount = curPointerCount;

                ArrayList<EchossPoint> frame = new ArrayList<EchossPoint>();
                sampleFrames.add(frame);

                for (int i = 0; i < EchossManager.patternCount; i++) {
                    // Slots past the live pointers are padded so every frame has exactly
                    // patternCount entries.
                    if (i > curPointerCount - 1) {
                        frame.add(new EchossPoint(-1, -1, -1));
                        continue;
                    }

                    frame.add(new EchossPoint(event.getX(i) + getLeft(), event.getY(i) + getTop(), event.getSize(i)));
                }
            }
        } else if (curPointerCount >= EchossManager.getTouchDetectDotCount()) {
            // Between the detect and auth thresholds, only the latest maximum snapshot is kept,
            // not a frame history.
            if (maxPointerCount <= curPointerCount) {
                maxPointerCount = curPointerCount;

                pendingPoints.clear();

                for (int i = 0; i < curPointerCount; i++) {
                    EchossPoint p = new EchossPoint(event.getX(i) + getLeft(), event.getY(i) + getTop(), event.getSize(i));
                    pendingPoints.add(p);
                }
            }
        }

        return finishDispatch(event, true);
    }

    /**
     * Returns false when it gives up before building any form, so the caller keeps processing the
     * event. Returns true once the gesture is handled: a request is sent, ES06 or ES07 is
     * reported, or there were no frames. Every path calls reset().
     */
    private boolean submitTouchData(int submitType) {

        // 유효 데이터 개수안 될 경우 reset 시킴
        if (maxPointerCount < EchossManager.getTouchDetectDotCount()) {
            reset();
            return false;
        }

        // Device Key / Network 사용 가능 여부 및 등록 여부 확인
        if (!NetworkCheck.isAvailable(context)) { // 네트워크 미연결
            this.onError("ES01", EchossManager.getInstance().getMessage("ES01"));
            reset();
            return false;
        }

        // An unregistered app reports ES03 for an excluded model and ES05 otherwise.
        if (!EchossManager.isAppRegistered()) { // 미등록 데이터가 존재하는 모델
            if (EchossManager.isExcludedModel()) { // Unsupported Model
                onError("ES03", EchossManager.getInstance().getMessage("ES03"));
            } else { // 미등록 키
                onError("ES05", EchossManager.getInstance().getMessage("ES05"));
            }

            reset();
            return false;
        }

        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;

        // No stored frames means the auth threshold was never reached; the else branch handles
        // that case.
        if (sampleFrames.size() > 0) {
            if (_touchFormData == null) {
                _touchFormData = new ArrayList<AbstractMap.SimpleEntry>();
            }

            _touchFormData.clear();

            // DEVICE 정보를 추가
            _touchFormData.add(new AbstractMap.SimpleEntry("modlNm", Build.MODEL));

            if (displayMetrics != null) {
                _touchFormData.add(new AbstractMap.SimpleEntry("dpi", String.valueOf(displayMetrics.densityDpi)));

                _touchFormData.add(new AbstractMap.SimpleEntry("density", String.valueOf(displayMetrics.density)));
                _touchFormData.add(new AbstractMap.SimpleEntry("xdpi", String.valueOf(displayMetrics.xdpi)));
                _touchFormData.add(new AbstractMap.SimpleEntry("ydpi", String.valueOf(displayMetrics.ydpi)));
                _touchFormData.add(new AbstractMap.SimpleEntry("hpic", String.valueOf(displayMetrics.heightPixels)));
                _touchFormData.add(new AbstractMap.SimpleEntry("wpic", String.valueOf(displayMetrics.widthPixels)));
            }

            // When every slot was filled at some point, frames with any padded slot are removed so
            // the samples come only from full frames. The loop runs backwards so each removal does
            // not shift indices still to be visited.
            boolean hasEmptySlots = maxPointerCount < EchossManager.patternCount;
            if (!hasEmptySlots) {
                for (int i = sampleFrames.size() - 1; i >= 0; i--) {
                    ArrayList<EchossPoint> aframe = sampleFrames.get(i);
                    boolean isInvalid = false;
                    for (int j = 0; j < aframe.size(); j++) {
                        if (aframe.get(j).x < 0) {
                            isInvalid = true;
                            break;
                        }
                    }

                    if (isInvalid) {
                        sampleFrames.remove(i);
                    }
                }
            }

            // Each slot N becomes p_xN, p_yN and s_N, built from up to three frames by
            // getStringData.
            for (int i = 0; i < EchossManager.patternCount; i++) {
                EchossPointStr ptStr = getStringData(i, 0);

                _touchFormData.add(new AbstractMap.SimpleEntry("p_x" + (i + 1), ptStr.x));
                _touchFormData.add(new AbstractMap.SimpleEntry("p_y" + (i + 1), ptStr.y));
                _touchFormData.add(new AbstractMap.SimpleEntry("s_" + (i + 1), ptStr.size));
            }

            // 날인 패턴 체크
            long curSubmitTime = Calendar.getInstance().getTimeInMillis();

            // When pattern 0 is off, every other enabled pattern needs its pointer count to have
            // been seen; the first one missing reports ES06 and ends the submission.
            if (!EchossManager.isPatternEnabled(0)) {
                for (int i = 1; i < EchossManager.patternCount; i++) {
                    if (EchossManager.isPatternEnabled(i) && !pointerSeen[i]) {
                        EchossLog.d("FINTERING : " + i + " -- " + pointerSeen[i]);
                        onError("ES06", EchossManager.getInstance().getMessage("ES06"));
                        reset();
                        return true;
                    }
                }
            }

            // A second submission within 1000 ms (say 10,000 then 10,600 ms, a 600 ms gap) reports
            // ES07. Clearing lastSubmitTime means the attempt after that is not throttled.
            if (lastSubmitTime != 0 && (curSubmitTime - lastSubmitTime) < 1000) { // 1초 이내로 요청
                onError("ES07", EchossManager.getInstance().getMessage("ES07"));
                reset();
                lastSubmitTime = 0;
                return true;
            }

            lastSubmitTime = curSubmitTime;

            // 스탬프 호출
            ArrayList<AbstractMap.SimpleEntry> touchData = new ArrayList<AbstractMap.SimpleEntry>();

            // Starts from a copy of the form so the request can be built while _touchFormData is
            // cleared afterwards.
            touchData.addAll(_touchFormData);
            touchData.add(new AbstractMap.SimpleEntry("equipNo", EchossManager.getInstanceWithContext(getContext()).getEquipNo()));
            touchData.add(new AbstractMap.SimpleEntry("key", EchossManager.appKey));

            touchData.add(new AbstractMap.SimpleEntry("equipTyp", EchossManager.equipType));

            double latitude = EchossManager.getInstanceWithContext(getContext()).getLatitude();
            double longitude = EchossManager.getInstanceWithContext(getContext()).getLongitude();

            touchData.add(new AbstractMap.SimpleEntry("curLati", String.valueOf(latitude)));
            touchData.add(new AbstractMap.SimpleEntry("curLongti", String.valueOf(longitude)));
            touchData.add(new AbstractMap.SimpleEntry("netTyp", EchossManager.netType));
            touchData.add(new AbstractMap.SimpleEntry("mcc", EchossManager.mcc));
            touchData.add(new AbstractMap.SimpleEntry("mnc", EchossManager.mnc));
            touchData.add(new AbstractMap.SimpleEntry("lac", EchossManager.lac));
            touchData.add(new AbstractMap.SimpleEntry("cellId", EchossManager.cellId));
            touchData.add(new AbstractMap.SimpleEntry("basestationId", EchossManager.baseStationId));
            touchData.add(new AbstractMap.SimpleEntry("cdmaLati", EchossManager.cdmaLatitude));
            touchData.add(new AbstractMap.SimpleEntry("cdmaLongti", EchossManager.cdmaLongitude));
            touchData.add(new AbstractMap.SimpleEntry("equipTyp", EchossManager.equipType));

            // The full trace of counts, times and coordinates goes out under "cl".
            touchData.add(new AbstractMap.SimpleEntry("cl", touchTrace));

            // 스탬프 일시를 생성하기 위한 TimeZone Offset 구하기
            int rawOffset = TimeZone.getDefault().getRawOffset();
            // The offset is in minutes, and the sign is "-" for a zero or positive raw offset. For
            // example, 32,400,000 ms gives 540 minutes and "-540".
            String tzOffsetStr = String.format("%s%02d", rawOffset >= 0 ? "-" : "+", Math.abs(rawOffset / (60 * 1000)));

            touchData.add(new AbstractMap.SimpleEntry("tzoffset", tzOffsetStr));

            JSONObject signedRequest = new JSONObject();
            try {
                // If signing throws, the empty JSONObject stays in place and "{}" is sent to the
                // callback.
                signedRequest = EchossManager.getInstanceWithContext(getContext()).buildSignedRequest(touchData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JavaScript function name is taken from EchossManager.stampCallback, and the signed
            // request is its single quoted argument.
            loadUrl("javascript:" + EchossManager.stampCallback + "('"
                    + signedRequest.toString()
                    + "');");

            if (_touchFormData != null && !_touchFormData.isEmpty()) {
                _touchFormData.clear();
            }

            // Blocks a second submission when this gesture's UP or CANCEL arrives after this one.
            hasSubmitted = true;

            // 날인이 완료되면 Count 를 체크한다.
            EchossManager.getInstance().sendTouchLog(maxPointerCount, false, "1");

            reset();
            return true;
        } else {
            // With no frames, ES06 is reported only when the count reached the effect-apply
            // threshold; the touch log is sent either way.
            if (maxPointerCount >= EchossManager.getEffectApplyDotCount()) {
                onError("ES06", EchossManager.getInstance().getMessage("ES06"));
            }

            // 날인이 완료되면 Count 를 체크한다.
            EchossManager.getInstance().sendTouchLog(maxPointerCount, false, "1");

            reset();
            return true;
        }
    }

    /**
     * Clears only the frame data, maximum, peak and seen flags. The trace, timing counters and
     * hasSubmitted are reset on ACTION_DOWN instead.
     */
    private void reset() {
        sampleFrames.clear();
        maxPointerCount = 0;

        peakPointerCount = 0;
        for (int i = 0; i < EchossManager.patternCount; i++) {
            pointerSeen[i] = false;
        }
    }

    /**
     * Joins slot idx from the first, the second-to-last and the last frames, or from the first and
     * last when there are two, or from the first alone. With four frames whose slot x values are
     * 10, 11, 12, 13, x becomes "10.0,12.0,13.0".
     */
    public EchossPointStr getStringData(int idx, int state) {
        String x = null, y = null, size = null;
        int count = sampleFrames.size();

        if (count >= 3) {
            x = String.valueOf(sampleFrames.get(0).get(idx).x)
                    + "," + String.valueOf(sampleFrames.get(count - 2).get(idx).x)
                    + "," + String.valueOf(sampleFrames.get(count - 1).get(idx).x);
            y = String.valueOf(sampleFrames.get(0).get(idx).y)
                    + "," + String.valueOf(sampleFrames.get(count - 2).get(idx).y)
                    + "," + String.valueOf(sampleFrames.get(count - 1).get(idx).y);

            size = String.valueOf(sampleFrames.get(0).get(idx).size)
                    + "," + String.valueOf(sampleFrames.get(count - 2).get(idx).size)
                    + "," + String.valueOf(sampleFrames.get(count - 1).get(idx).size);
        } else if (count >= 2) {
            x = String.valueOf(sampleFrames.get(0).get(idx).x)
                    + "," + String.valueOf(sampleFrames.get(count - 1).get(idx).x);
            y = String.valueOf(sampleFrames.get(0).get(idx).y)
                    + "," + String.valueOf(sampleFrames.get(count - 1).get(idx).y);

            size = String.valueOf(sampleFrames.get(0).get(idx).size)
                    + "," + String.valueOf(sampleFrames.get(count - 1).get(idx).size);
        } else {
            x = String.valueOf(sampleFrames.get(0).get(idx).x);
            y = String.valueOf(sampleFrames.get(0).get(idx).y);
            size = String.valueOf(sampleFrames.get(0).get(idx).size);
        }

        return new EchossPointStr(x, y, size);
    }

    /**
     * A pointer sample in parent coordinates with MotionEvent.getSize; -1 in each field marks an
     * empty slot.
     */
    protected class EchossPoint {
        public float x;
        public float y;
        public float size;

        public EchossPoint(float _x, float _y, float _size) {
            x = _x;
            y = _y;
            size = _size;
        }
    }

    /**
     * Comma-joined string forms of one slot's x, y and size across the chosen frames, ready for
     * form fields.
     */
    protected class EchossPointStr {
        public String x;
        public String y;
        public String size;

        public EchossPointStr(String _x, String _y, String _size) {
            x = _x;
            y = _y;
            size = _size;
        }
    }
}
