/*
 * Builds analytics payloads for the bookkeeping widget and sends them through BookKeepDataHelper
 * or the tracker SDK. reportStyleEvent, buildButtonBundle and reportShowDate all first sync the
 * tracker switch with WalletUtils.isSecurityVerified() and stop when it is false. They then
 * translate a numeric size-style string into a size label and a show-date flag. reportHttpResult
 * skips that gate and goes straight to trackImmediateEvent. trackImmediateEvent and
 * trackTraceEvent normalise the parameter map, tag the user with the open id, and send one event
 * each.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.IdRes;

import app.resource.ids.DimenIds;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点相关
 */
public class DataReportUtils {
    /**
     * Parameter keys shared by the Map payloads and the Bundle built in buildButtonBundle, so both
     * carry the same field names.
     */
    private static final String PARAM_ATOMICSTATUS = "atomic_status";
    private static final String PARAM_SIZESTYLE = "size_style";
    private static final String PARAM_SHOWDATE = "show_date";
    private static final String PARAM_BUTTONNAME = "button_name";
    private static final String PARAM_SPM = "spm";
    private static final String TAG = DataReportUtils.class.getSimpleName();

    /**
     * 静默上报
     *
     * @param sizeStyle 样式尺寸
     */
    public static void reportStyleEvent(String sizeStyle) {
        // The tracker switch is set on every call before the gate, so a lost verification disables
        // tracking even though nothing is reported.
        WalletUtils.setTrackerEnabled(WalletUtils.isSecurityVerified());
        if (!WalletUtils.isSecurityVerified()) {
            return;
        }
        Map<String,String> map =new HashMap<>();
        String size = getSizeStyle(sizeStyle);
        String show = getShowDateFlag(sizeStyle);
        map.put(PARAM_SIZESTYLE,size);
        map.put(PARAM_SHOWDATE,show);
        // atomic_status is "1" when no login is required and "0" when it is.
        map.put(PARAM_ATOMICSTATUS,WidgetUtils.isLoginRequired() ? "0" : "1");
        BookKeepDataHelper.getInstance().reportData("593|001|07|033", map, 2);
    }

    /**
     * Returns a fresh empty HashMap for null input, otherwise the same map instance, not a copy.
     */
    private static Map<String, String> orEmptyMap(Map<String, String> input) {
        if(input == null){
            return new HashMap<>();
        }
        return input;
    }

    /**
     * Always returns a new map, so callers' maps are never changed. Null or empty values become
     * "", for example {a=null, b="x"} gives {a="", b="x"}.
     */
    private static Map<String, String> copyMapReplacingNulls(Map<String, String> input) {
        Map<String, String> output = new HashMap<String,String>();
        if(input == null){
            return output;
        }
        for(Map.Entry<String, String> entry:input.entrySet()){
            if(TextUtils.isEmpty(entry.getValue())){
                output.put(entry.getKey(), "");
            }else {
                output.put(entry.getKey(), entry.getValue());
            }
        }
        return output;
    }

    /**
     * Maps a clicked view id to the label reported as button_name. An id matching none of the five
     * DimenIds yields "".
     */
    private static String getButtonName(@IdRes int id) {
        String buttonName = "";
        if (DimenIds.barChartButton == id) {
            buttonName = "柱状图";
        } else if (DimenIds.goLoginButton == id) {
            buttonName = "去登陆";
        } else if (DimenIds.expenseButton == id) {
            buttonName = "支出";
        } else if (DimenIds.incomeButton == id) {
            buttonName = "收入";
        } else if (DimenIds.bookKeepButton == id) {
            buttonName = "记账";
        }
        Logger.info(TAG, "buttonName=" + buttonName);
        return buttonName;
    }

    /**
     * 带点击事件上报
     *
     * @param sizeStyle 样式尺寸
     * @param id        ID
     * @param spm       spm 坑位
     * @return bundle
     */
    public static Bundle buildButtonBundle(String sizeStyle, @IdRes int id, String spm) {
        // 检测Track上报开关
        WalletUtils.setTrackerEnabled(WalletUtils.isSecurityVerified());
        // Returns null rather than an empty bundle when verification fails, so callers must check
        // for null before using it.
        if (!WalletUtils.isSecurityVerified()) {
            return null;
        }
        Bundle bundle = new Bundle();
        String size = getSizeStyle(sizeStyle);
        String show = getShowDateFlag(sizeStyle);
        bundle.putString(PARAM_SIZESTYLE, size);
        bundle.putString(PARAM_SHOWDATE, show);
        bundle.putString(PARAM_ATOMICSTATUS, WidgetUtils.isLoginRequired() ? "0" : "1");
        // getButtonName logs the resolved label on each call, including the empty label for
        // unknown ids.
        bundle.putString(PARAM_BUTTONNAME, getButtonName(id));
        bundle.putString(PARAM_SPM, spm);
        return bundle;
    }

    /**
     * Sizes "1" and "2" give "2x2" and "3" and "4" give "4x2". Any other value, including null,
     * gives "", so those payloads carry an empty size.
     */
    private static String getSizeStyle(String sizeStyle) {
        String size = "";
        if ("1".equals(sizeStyle) || "2".equals(sizeStyle)) {
            size = "2x2";
        } else if ("3".equals(sizeStyle) || "4".equals(sizeStyle)) {
            size = "4x2";
        }
        return size;
    }

    /**
     * 显示时间标志<br>
     * 0：未显示日期<br>
     * 1：显示日期
     */
    private static String getShowDateFlag(String sizeStyle) {
        // Odd styles show the date and even styles do not: "3" gives "1" and "4" gives "0".
        // Unknown styles give "".
        String show = "";
        if ("2".equals(sizeStyle) || "4".equals(sizeStyle)) {
            show = "0";
        } else if ("1".equals(sizeStyle) || "3".equals(sizeStyle)) {
            show = "1";
        }
        return show;
    }

    /**
     * 请求url结果上报
     *
     * @param domain    域名
     * @param type      类型
     * @param errorMsg  错误描述
     * @param result    请求结果
     * @param resultIp  ip
     * @param duration  耗时
     * @param context   context
     */
    public static void reportHttpResult(String domain, String type, String errorMsg, String result,
                                        String resultIp, long duration, Context context) {

        // No security gate here, so HTTP results are reported whatever the verification state.
        Map<String,String> map =new ArrayMap<>();
        map.put("domain",domain);
        map.put("type",type);
        map.put("error_msg",errorMsg);
        map.put("result",result);
        map.put("result_ip",resultIp);
        map.put("duration",String.valueOf(duration));
        map.put("http_switch","1");
        // context must be non-null because its package name is read directly.
        map.put("package_name",context.getPackageName());
        // Uses the current time in milliseconds as the event time and a fixed trace id of "0".
        trackImmediateEvent("00117|033", String.valueOf(System.currentTimeMillis()), "0", map);
    }

    /**
     * Same gate and size/date mapping as reportStyleEvent, but without atomic_status and with a
     * different event id and last argument to reportData.
     */
    public static void reportShowDate(String sizeStyle) {
        WalletUtils.setTrackerEnabled(WalletUtils.isSecurityVerified());
        if (!WalletUtils.isSecurityVerified()) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        String size = getSizeStyle(sizeStyle);
        String show = getShowDateFlag(sizeStyle);
        map.put(DataReportUtils.PARAM_SIZESTYLE, size);
        map.put(DataReportUtils.PARAM_SHOWDATE, show);
        BookKeepDataHelper.getInstance().reportData("00114|033", map, -1);
    }

    /**
     * Null map entries become "" through copyMapReplacingNulls, and a null map becomes an empty
     * payload. The user tag is reset to the current open id before each send.
     */
    public static void trackImmediateEvent(String eventId, String eventTime, String traceId, Map<String,String> map ){
        Map<String, String> params = orEmptyMap(map);
        Map<String, String> inputs = copyMapReplacingNulls(params);
        SingleEvent event = new SingleEvent(eventId, eventTime, traceId, inputs);
        String openId = AccountHelper.getOpenId();
        VivoTracker.setUserTag(openId);
        VivoTracker.onImmediateEvent(event);
    }

    /**
     * Unlike trackImmediateEvent, this takes an int trace id and no event time. It builds a
     * TraceEvent with intercept-pierce turned off and sends it through the same immediate channel.
     */
    public static void trackTraceEvent(String eventId, Map<String,String> inputsMap, int traceId){
        Map<String, String> inputs = orEmptyMap(inputsMap);
        inputs = copyMapReplacingNulls(inputs);
        TraceEvent traceEvent = new TraceEvent(eventId, traceId, inputs);
        traceEvent.setInterceptPierce(false);
        String openId = AccountHelper.getOpenId();
        VivoTracker.setUserTag(openId);
        VivoTracker.onImmediateEvent(traceEvent);
    }
}
