/*
 * Forwards a reporting event, made of an id, a start time, a duration and a nested parameter
 * Bundle, as a fire-and-forget command whose reply is ignored.
 */
package com.evmerel.account.base.command;

import android.os.Bundle;

import com.evmerel.account.base.utils.AccountLog;

public class ReporterHelperCommand extends CommandBase {
    public String eventId;
    public String startTime;
    public String duration;
    public Bundle singleParams;

    public ReporterHelperCommand(String eventId, String startTime,
                                 String duration, Bundle singleParams) {
        this.eventId = eventId;
        this.startTime = startTime;
        this.duration = duration;
        this.singleParams = singleParams;
    }

    @Override
    public void appendParams(Bundle bundle) {
        AccountLog.info(tag, "appendParams");
        bundle.putString("eventId", eventId);
        bundle.putString("startTime", startTime);
        bundle.putString("duration", duration);
        // singleParams is nested as a Bundle under one key rather than merged into the top level.
        bundle.putBundle("singleParams", singleParams);
    }

    @Override
    public void onCallBack(String commandID, Bundle result) {
    }

    @Override
    public void execute() {
        // unregister runs right after the base execute, so no reply is handled for this command.
        super.execute();
        unregister();
    }

    @Override
    public String getCommandId() {
        return "reporterHelper";
    }
}
