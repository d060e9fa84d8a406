/*
 * Sends the type, id, details, time, risk flag and package name of one BaseSecurityEvent as a
 * securityEvent command, and only logs the stat of the reply.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.securityevent.BaseSecurityEvent;
import com.evmerel.account.base.utils.AccountLog;

public class SecurityEventCommand extends CommandBase {
    public final BaseSecurityEvent securityEvent;

    public SecurityEventCommand(BaseSecurityEvent securityEvent) {
        this.securityEvent = securityEvent;
    }

    @Override
    public String getCommandId() {
        return "securityEvent";
    }

    @Override
    public void appendParams(Bundle bundle) {
        // securityEvent must be non-null, since every parameter is read from it here.
        bundle.putInt("event_type", securityEvent.getType());
        bundle.putString("event_id", securityEvent.eventId);
        bundle.putString("content", securityEvent.details);
        bundle.putLong("event_time", securityEvent.eventTime);
        bundle.putBoolean("importance", securityEvent.isHighRisk());
        bundle.putString("pkg_name", securityEvent.packageName);
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
        int stat = result.getInt("stat", 0);
        AccountLog.debug("security_event_client_SecurityEventCommand", "callBack commandID:" + commandID + ", stat : " + stat);
        // Unregistering happens in onCallBack rather than execute, so the command stays registered
        // until the reply comes back.
        unregister();
    }

    @Override
    public void execute() {
        super.execute();
    }
}
