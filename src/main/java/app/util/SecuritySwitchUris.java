package app.util;

import android.net.Uri;

/**
 * 数据访问常用地址
 */
public interface SecuritySwitchUris {

    /**
     * 记账本的安全开关状态
     */
    Uri securitySwitchStatus = Uri.withAppendedPath(Uri.parse("content://com.vivo.wallet.bookkeep.provider"), "wallet_security_switch_status");

}
