/*
 * Joins a caller to APPService in two parts: a receiver on LocalBroadcastManager, which sees only
 * broadcasts sent within this process such as GroupManager's, and a bind that creates the service
 * if needed. disconnect undoes both.
 */
package com.pellarel.perfect.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/**
 * Binds APPService and hands its broadcasts of the given actions to the listener.
 */
public class ServiceHelp {
    public interface EventActionListener {
        void action(String action, Intent intent, BroadcastReceiver broadcastReceiver);

        void onIMServiceConnected();
    }

    /**
     * Null until onServiceConnected runs, which happens asynchronously after connect returns, and
     * null again after the service disconnects.
     */
    private APPService service;
    private BroadcastReceiver receiver;
    private ServiceConnection connection;

    public void connect(Context context, List<String> actions, int flag, final EventActionListener listener) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.action(intent.getAction(), intent, this);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((APPService.LocalBinder) binder).getService();
                listener.onIMServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        context.bindService(new Intent(context, APPService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public APPService getService() {
        return service;
    }

    /**
     * Must follow connect, which alone sets receiver and connection, and should use the context
     * that bound, since unbindService is matched per context.
     */
    public void disconnect(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }
}
