/*
 * Builds a new map on each call with openid, uid and userToken read from AccountHelper, for
 * attaching to upload requests.
 */
package app.util;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * 公共的上传参数，包括openid、uid和userToken
 */
public class UserParamsUtils {
    /**
     * 拼装并返回上传参数
     *
     * @return 拼装好的上传参数
     */
    public static Map<String, String> getUserParams() {
        Map<String,String> stringStringMap = new ArrayMap<>();
        stringStringMap.put("openid",AccountHelper.getOpenId());
        stringStringMap.put("uid",AccountHelper.getUuid2());
        stringStringMap.put("userToken",AccountHelper.getVivoToken());
        return stringStringMap;
    }
}
