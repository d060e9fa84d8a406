/*
 * Keeps one process-wide connection to a remote command service. Commands queued in
 * pendingCommands before the binder arrives are replayed once onServiceConnected registers the
 * callback, and results coming back through that callback are handed to CommandManager. The inner
 * connection and callback classes share the manager's fields, so connection events write
 * commandService and isBound.
 */
package com.evmerel.account.base.command;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.evmerel.account.aidl.CommandCallBack;
import com.evmerel.account.aidl.CommandServiceAIDL;
import com.vivo.ic.BaseLib;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.MainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 命令执行服务管理类
 */
public class CommandServiceManager {

    /**
     * 单例实例
     */
    public static volatile CommandServiceManager instance;
    /**
     * 服务端接口
     */
    public CommandServiceAIDL commandService;
    /**
     * 绑定服务监听
     */
    public CommandServiceConnection serviceConnection;
    /**
     * 是否绑定服务
     */
    public boolean isBound;
    /**
     * 命令回调接口实例
     */
    public CommandCallBackImpl callBack;
    /**
     * 待执行命令集合，服务绑定后执行
     */
    public CopyOnWriteArrayList<CommandBase> pendingCommands;
    /**
     * 待执行命令
     */
    public CommandBase currentCommand;

    /**
     * The queue, connection and callback are each created once per instance, so the same callback
     * object is registered again on every later onServiceConnected.
     */
    public CommandServiceManager() {
        pendingCommands = new CopyOnWriteArrayList<>();
        serviceConnection = new CommandServiceConnection();
        callBack = new CommandCallBackImpl();
    }

    /**
     * 获取单例实例
     */
    public static CommandServiceManager getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first read skip the
        // lock once the instance has been published.
        if (instance == null) {
            synchronized (CommandServiceManager.class) {
                if (instance == null) {
                    instance = new CommandServiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * 绑定服务监听
     */
    public class CommandServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AccountLog.debug("CommandServiceManager", "onServiceConnected");
            // asInterface wraps the binder and returns either a local object or an IPC proxy.
            commandService = CommandServiceAIDL.Stub.asInterface(service);
            try {
                // The callback is registered before the queue is replayed, so replies to replayed
                // commands have a receiver; the registration key comes from
                // AccountUtils.getPkgNameAndPID.
                commandService.registerCommandCallBack(
                        AccountUtils.getPkgNameAndPID(BaseLib.getContext()), callBack);
                // Copying to a snapshot means removeAll later takes out only the commands replayed
                // here; a command queued while the loop runs stays in pendingCommands.
                List<CommandBase> snapshot = new ArrayList<>(pendingCommands);
                for (CommandBase command : snapshot) {
                    if (command != null) {
                        // Each command is added to CommandManager before its execute runs.
                        CommandManager.getInstance().addCommand(command);
                        AccountLog.debug(command.tag, "Command operation");
                        command.execute();
                    }
                }
                // The snapshot is removed only after a full pass; if registration or any execute
                // throws, the remaining commands stay queued and isBound stays false.
                pendingCommands.removeAll(snapshot);
                isBound = true;
            } catch (Exception e) {
                AccountLog.errorWithException("CommandServiceManager", "", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AccountLog.debug("CommandServiceManager", "onServiceDisconnected");
            // Clearing commandService and isBound makes later callers treat the service as gone
            // until the next onServiceConnected sets them again.
            commandService = null;
            isBound = false;
            CommandManager.getInstance().callBackDisconnected();
        }
    }

    /**
     * 服务端回调实例
     */
    public class CommandCallBackImpl extends CommandCallBack.Stub {

        @Override
        public void onResult(final String packageName, final Bundle result) {
            AccountLog.debug("CommandServiceManager", "CommandCallBackImp onResult packageName : " + packageName);
            // onResult arrives on a binder thread, and the work is posted to MainHandler so that
            // CommandManager.callBackResult runs on the handler's thread instead.
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    CommandManager.getInstance().callBackResult(packageName, result);
                }
            });
        }
    }
}
