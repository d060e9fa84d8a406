/*
 * Fetches book-keeping widget data from the network and delivers it to the widget components by
 * broadcast. updateWidget is the entry point. If the component type is empty, or the login or
 * security check fails, it broadcasts a show-default flag. Otherwise it turns its int code into a
 * source text and requests type "0" from one URL and every other type from a second URL. A
 * successful response is serialized with Gson and broadcast to the component chosen by
 * getComponentName; failure codes 20004 and 20005 broadcast show-default, and other failures only
 * log.
 */
package app.widget.bookkeep;

import app.request2.ApiRequest;

import app.rx.EmptyResultCallback;

import app.widget.presenter.WidgetView;
import app.widget.presenter.WidgetPresenter;

import app.util.Logger;
import app.util.WalletUtils;
import app.util.AccountHelper;
import app.util.NoteBillUrls;

import net.obverel.RequestBuilder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vivo.ic.BaseLib;
import com.vivo.wallet.appwidget.bean.BookKeepInfoResult;
import com.vivo.wallet.appwidget.bean.WidgetDataResult;

public class BookKeepDataPresenter extends WidgetPresenter {

    private static final String TAG = "BookKeepDataPresenter";
    /**
     * Action of every update broadcast; the three keys below name its extras.
     */
    private static final String BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS =
            "com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS";
    private static final String COMPONENT_TYPE = "component_type";
    private static final String WIDGET_SHOW_DEFAULT = "widget_show_default";
    private static final String WIDGET_DATA_JSON = "widget_data";

    public BookKeepDataPresenter(WidgetView bookKeepView) {
        super(bookKeepView);
    }

    /**
     * Here showDefault is a 0/1 flag: 1 with null data tells the widget to show default content,
     * and 0 means dataJson carries the data. It is distinct from updateWidget's reason code.
     */
    private void sendUpdateBroadcast(String componentType, int showDefault, String dataJson) {
        Logger.info(TAG, "sendUpdateBroadcast componentType=" + componentType +
                " showDefault=" + showDefault + " dataJson=" + dataJson);
        Intent intent = new Intent(BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS);
        // Makes the intent explicit. For an empty or unrecognized type the component has an empty
        // class name.
        intent.setComponent(getComponentName(componentType));
        intent.putExtra(COMPONENT_TYPE, componentType);
        intent.putExtra(WIDGET_SHOW_DEFAULT, showDefault);
        intent.putExtra(WIDGET_DATA_JSON, dataJson);
        // The broadcast uses the library context, not the one passed to updateWidget. Receivers
        // must hold the named permission.
        BaseLib.getContext().sendBroadcast(intent,
                "com.vivo.wallet.widget.permission.UPDATE_BOOK_KEEP_INFO");
    }

    /**
     * Serves component type "0" only, so each of its broadcasts targets type "0".
     */
    private void queryBookKeepInfo(final String source) {
        RequestBuilder.create(BookKeepInfoResult.class)
                .url(NoteBillUrls.queryUrl)
                .addParam("source", source)
                .tag("BookKeepDataPresenter")
                .callback(new EmptyResultCallback<BookKeepInfoResult>() {

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        Logger.errorWithThrowable(TAG, "queryBookKeepInfo onFailure=", t);
                    }

                    @Override
                    public void onSuccess(BookKeepInfoResult bookKeepInfoResult) {
                        super.onSuccess(bookKeepInfoResult);
                        // Counts as success only when the result exists, its code is "0" and it
                        // has data.
                        if (bookKeepInfoResult == null ||
                                !"0".equals(bookKeepInfoResult.getCode()) ||
                                bookKeepInfoResult.getData() == null) {
                            // When the result is null, the code is "" so neither failure code
                            // below matches.
                            String code = bookKeepInfoResult != null ? bookKeepInfoResult.getCode() : "";
                            String msg = bookKeepInfoResult != null ? bookKeepInfoResult.getMessage() : "";
                            Logger.debug(TAG, "queryBookKeepInfo msg=" + msg + ", code=" + code);
                            // Only these two codes switch the widget to default content. Any other
                            // failure leaves the widget unchanged.
                            if ("20004".equals(code) || "20005".equals(code)) {
                                sendUpdateBroadcast("0", 1, null);
                            }
                            return;
                        }
                        String dataJson = new Gson().toJson(bookKeepInfoResult.getData());
                        Logger.info(TAG, "getWidgetDataFromNet componentName = 0 dataJson = " + dataJson);
                        sendUpdateBroadcast("0", 0, dataJson);
                    }
                })
                .execute();
    }

    /**
     * Same flow as queryBookKeepInfo for types other than "0", but it also sends componentType and
     * broadcasts back to that type.
     */
    private void getWidgetDataFromNet(final String componentType, final String source) {
        try {
            RequestBuilder.create(WidgetDataResult.class)
                    .url(NoteBillUrls.queryUrlV2)
                    .addParam("componentType", componentType)
                    .addParam("source", source)
                    .tag(TAG)
                    .callback(new EmptyResultCallback<WidgetDataResult>() {

                        @Override
                        public void onError(Throwable t) {
                            super.onError(t);
                            Logger.errorWithThrowable(TAG, "getWidgetDataFromNet onFailure=", t);
                        }

                        @Override
                        public void onSuccess(WidgetDataResult widgetDataResult) {
                            super.onSuccess(widgetDataResult);
                            if (widgetDataResult == null ||
                                    !"0".equals(widgetDataResult.getCode()) ||
                                    widgetDataResult.getData() == null) {
                                String code = widgetDataResult != null ? widgetDataResult.getCode() : "";
                                String msg = widgetDataResult != null ? widgetDataResult.getMessage() : "";
                                Logger.info(TAG, "getWidgetDataFromNet msg=" + msg + ", code=" + code);
                                if ("20004".equals(code) || "20005".equals(code)) {
                                    sendUpdateBroadcast(componentType, 1, null);
                                }
                                return;
                            }
                            String dataJson = new Gson().toJson(widgetDataResult.getData());
                            sendUpdateBroadcast(componentType, 0, dataJson);
                        }
                    })
                    .execute();
        } catch (Exception e) {
            // Reached only when building or starting the request throws. Requests tagged TAG are
            // cancelled, the error is logged, and no broadcast is sent.
            ApiRequest.cancelByTag(TAG);
            Logger.errorWithThrowable(TAG, "getWidgetDataFromNet error:", e);
        }
    }

    /**
     * 拉取组件数据；类型为空、未登录或未同意隐私政策时通知组件显示默认内容
     */
    @Override
    public void updateWidget(final Context context, final String componentType, final int showDefault) {
        // With a null context nothing happens at all, not even a show-default broadcast.
        if (context == null) {
            return;
        }

        Logger.info(TAG, "getWidgetDataFromNet componentType=" + componentType);

        // For example, a logged-out user or an empty type sends flag 1 with null data to the
        // matching component, with no network call.
        if (TextUtils.isEmpty(componentType) || shouldSkipUpdate()) {
            sendUpdateBroadcast(componentType, 1, null);
            return;
        }

        // Here showDefault is a reason code. It becomes the request's "source" parameter, not the
        // broadcast flag.
        final String source = getSourceDescription(showDefault);

        // Type "0" uses queryUrl; all other non-empty types use queryUrlV2.
        if ("0".equals(componentType)) {
            queryBookKeepInfo(source);
            return;
        }

        getWidgetDataFromNet(componentType, source);
    }

    /**
     * Maps "0" to "4" to widget classes in the fixed package. Any other value, including null,
     * gives an empty class name.
     */
    public ComponentName getComponentName(String componentType) {
        String className = "";
        if ("1".equals(componentType)) {
            className = "com.vivo.wallet.appwidget.component.WidgetDayTwoByTwo";
        } else if ("2".equals(componentType)) {
            className = "com.vivo.wallet.appwidget.component.WidgetMonthTwoByTwo";
        } else if ("3".equals(componentType)) {
            className = "com.vivo.wallet.appwidget.component.DayHistogramWidget";
        } else if ("4".equals(componentType)) {
            className = "com.vivo.wallet.appwidget.component.MonthHistogramWidget";
        } else if ("0".equals(componentType)) {
            className = "com.vivo.wallet.appwidget.component.BookKeepWidget";
        }
        return new ComponentName("com.vivo.wallet.appwidget", className);
    }

    //检查用户是否登录或同意隐私政策
    public boolean shouldSkipUpdate() {
        boolean loginStatus = AccountHelper.isLogin2();
        boolean securityAgreed = WalletUtils.isSecurityVerified();
        Logger.info(TAG, "isLogin=" + loginStatus + ",isSecurityAgree=" + securityAgreed);
        return !securityAgreed || !loginStatus;
    }

    /**
     * Each code from 1 to 19 maps to a fixed description. Any other value, including 0, gets the
     * default text.
     */
    private String getSourceDescription(final int showDefault) {
        switch (showDefault) {
            case 1: {
                return "钱包测记账数据变动通知更新";
            }
            case 2: {
                return "Application初始化调用，当天只有一次";
            }
            case 3: {
                return "钱包隐私政策状态变更";
            }
            case 4: {
                return "2*1组件主动拉取";
            }
            case 5: {
                return "其他四种Widget系统调用onUpdate拉取";
            }
            case 6: {
                return "钱包数据清除";
            }
            case 7: {
                return "vivo账号登出";
            }
            case 8: {
                return "vivo账号登录";
            }
            case 9: {
                return "2*1组件检测到新的一天主动刷新全部";
            }
            case 10: {
                return "钱包冷启动，组件刷新超过一小时调用";
            }
            case 11: {
                return "长按删除账单";
            }
            case 12: {
                return "多选删除账单";
            }
            case 13: {
                return "账单分类弹窗修改";
            }
            case 14: {
                return "导入账单";
            }
            case 15: {
                return "自动记账账单添加";
            }
            case 16: {
                return "本地账单重试上传";
            }
            case 17: {
                return "账单修改";
            }
            case 18: {
                return "安全一级弹窗同意";
            }
            case 19: {
                return "钱包自动记账账单新增";
            }
            default:
                return "未知来源";
        }
    }
}
