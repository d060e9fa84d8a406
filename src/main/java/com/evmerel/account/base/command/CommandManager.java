package com.evmerel.account.base.command;

import android.os.Bundle;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.utils.AccountLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide list of started commands. The copy-on-write list lets add and remove run without a
 * lock.
 */
public class CommandManager {

    public static volatile CommandManager sInstance;
    public CopyOnWriteArrayList<CommandBase> commands = new CopyOnWriteArrayList<CommandBase>();

    /**
     * Lazy double-checked singleton; the volatile sInstance makes the published instance visible
     * to all threads.
     */
    public static CommandManager getInstance() {
        if(sInstance == null){
            synchronized(CommandManager.class){
                if(sInstance == null){
                    sInstance = new CommandManager();
                }
            }
        }
        return sInstance;
    }
    public void addCommand(CommandBase command) {
        AccountLog.debug("CommandManager", "addCommand commandID : " + command.commandId);
        commands.add(command);
    }

    public void removeCommand(CommandBase command) {
        AccountLog.debug("CommandManager", "removeCommand commandID : " + command.commandId);
        commands.remove(command);
        // When no command is left, running or waiting to be sent, the service is unbound.
        // Unbinding a connection that is not bound throws, which is caught and logged here.
        CommandServiceManager commandServiceManager = CommandServiceManager.getInstance();
        if (commands.size() == 0 && commandServiceManager.pendingCommands.isEmpty()) {
            // 没有待处理命令时解绑命令服务
            AccountLog.debug("CommandServiceManager", "unBindCommandService");
            try {
                BaseLib.getContext().unbindService(commandServiceManager.serviceConnection);
            } catch (Exception e) {
                AccountLog.debug("CommandServiceManager", "service has been unbinded!!!");
            }
            commandServiceManager.isBound = false;
            commandServiceManager.commandService = null;
        }
    }

    /**
     * Hands a reply to the live command whose id it carries. A reply for a command that was
     * unregistered meanwhile is dropped.
     */
    public void callBackResult(String packageName, Bundle result) {
        String commandId = result == null ? null : result.getString("commandID");
        for (CommandBase command : commands) {
            if (command.commandId != null && command.commandId.equals(commandId)) {
                command.onCallBack(commandId, result);
                return;
            }
        }
        AccountLog.debug("CommandManager", "no command for commandID : " + commandId);
    }

    /**
     * The service went away with these commands unanswered. They wait in pendingCommands again;
     * the binding is kept, so the service is reconnected and they are sent once more.
     */
    public void callBackDisconnected() {
        CommandServiceManager.getInstance().pendingCommands.addAll(commands);
        commands.clear();
    }
}
