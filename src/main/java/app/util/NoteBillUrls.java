package app.util;

import net.obverel.ServerConfig;

public interface NoteBillUrls {
    /**
     * 组件查询接口
     */
    String queryUrl = ServerConfig.getBaseUrl() + "/tally/notebill/atomic/components/query";
    /**
     * Both values are captured once, when the interface is first loaded, so setBaseUrl must run
     * before then to take effect.
     */
    String queryUrlV2 = ServerConfig.getBaseUrl() + "/tally/notebill/atomic/components/query/v2";
}
