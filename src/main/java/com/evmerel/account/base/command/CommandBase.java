/*
 * Base for commands sent over a bound AIDL connection to a service in another package. start sets
 * the caller's package name and builds the bundle through createCommand and appendParams. If
 * CommandServiceManager already has a live service, the command is sent at once by execute;
 * otherwise it waits in pendingCommands while a bind is requested. CommandManager tracks live
 * commands, routes replies to onCallBack by command id, and unbinds once unregister leaves nothing
 * live or pending.
 */
package com.evmerel.account.base.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.listener.UnRegisterble;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;

import java.util.concurrent.atomic.AtomicLong;

public abstract class CommandBase implements UnRegisterble {
    /**
     * Taken from the runtime subclass, so logs name the concrete command.
     */
    public final String tag = getClass().getSimpleName();

    public Bundle bundle;
    public String packageName;
    public String commandId;
    public String commandType;

    /**
     * Shared by every command in the process and starting at 1, so each new command id uses a
     * higher number.
     */
    public static AtomicLong commandIdCounter = new AtomicLong(1);

    public CommandBase() {
        // This runs in the super constructor, before subclass fields are assigned, so
        // getCommandId must not read them.
        commandType = getCommandId();
    }

    /**
     * 执行命令 运营入口
     */
    public void start() {
        AccountLog.debug(tag, "Command start");
        packageName = AccountUtils.getPkgNameAndPID(BaseLib.getContext());
        final CommandServiceManager commandServiceManager = CommandServiceManager.getInstance();
        // Each start overwrites currentCommand, so execute's failure path requeues only the
        // most recent command.
        commandServiceManager.currentCommand = CommandBase.this;
        AccountLog.info("CommandServiceManager", "bindCommandService  -- isBound:" + commandServiceManager.isBound
                + " -- aidl is null:" + (commandServiceManager.commandService == null));
        // Sending needs both the bound flag and a non-null service; if either is missing, the
        // command is queued and a bind is requested instead.
        if (commandServiceManager.isBound && commandServiceManager.commandService != null) {
            AccountLog.debug("CommandServiceManager", "Service is Connected");
            // createCommand runs before addCommand, so the command already has its commandId when
            // CommandManager logs it and later matches replies against it.
            createCommand();
            CommandManager.getInstance().addCommand(CommandBase.this);
            AccountLog.debug(tag, "Command operation");
            execute();
        } else {
            AccountLog.debug("CommandServiceManager", "Service is not Connected");
            createCommand();
            // A queued command is not added to CommandManager's list here, so callBackResult
            // cannot deliver to it, and removeCommand still counts it as pending.
            commandServiceManager.pendingCommands.add(CommandBase.this);
            Context context = BaseLib.getContext();
            Intent intent = new Intent("com.evmerel.account.commandService");
            intent.setPackage("com.evmerel.account");
            AccountLog.debug("CommandServiceManager",
                    "bindServiceEnd = " + context.bindService(intent, commandServiceManager.serviceConnection, Context.BIND_AUTO_CREATE));
        }
    }

    /**
     * 命令注册
     */
    public void createCommand() {
        AccountLog.debug(tag, "Command createCommand");
        // An existing bundle is reused. commandID and commandType are written before appendParams,
        // so subclasses add their keys afterwards.
        commandId = packageName + "_command_" + commandIdCounter.get();
        commandIdCounter.getAndIncrement();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("commandID", commandId);
        bundle.putString("commandType", commandType);
        AccountLog.debug(tag, "createCommand commandID :" + commandId + ", commandType :" + commandType);
        appendParams(bundle);
    }

    /**
     * 下发命令操作，失败时重新绑定服务
     */
    public void execute() {
        CommandServiceManager commandServiceManager = CommandServiceManager.getInstance();
        AccountLog.debug("CommandServiceManager", "doCommand packageName : " + packageName);
        try {
            // If commandService is null, the call throws inside the try and takes the same
            // requeue-and-rebind path as a remote failure.
            commandServiceManager.commandService.doCommand(packageName, bundle);
        } catch (Exception e) {
            AccountLog.error("CommandServiceManager", "do command error");
            commandServiceManager.pendingCommands.add(commandServiceManager.currentCommand);
            commandServiceManager.currentCommand = null;
            Context context = BaseLib.getContext();
            Intent intent = new Intent("com.evmerel.account.commandService");
            intent.setPackage("com.evmerel.account");
            AccountLog.debug("CommandServiceManager",
                    "bindServiceEnd = " + context.bindService(intent, commandServiceManager.serviceConnection, Context.BIND_AUTO_CREATE));
        }
    }

    /**
     * The default adds nothing; subclasses override it to put their own keys into the bundle.
     */
    public void appendParams(Bundle bundle) {

    }

    /**
     * 取消命令操作
     */
    public void unregister() {
        AccountLog.debug(tag, "Command cancel CommandID : " + commandId + ", CommandType : " + commandType);
        // Removing the last live command while none is pending also makes CommandManager unbind
        // the service.
        CommandManager.getInstance().removeCommand(CommandBase.this);
    }

    @Override
    public void unregisterListener() {
        unregister();
    }

    public abstract String getCommandId();

    /**
     * 请求结果返回
     */
    public abstract void onCallBack(String commandId, Bundle result);

}
