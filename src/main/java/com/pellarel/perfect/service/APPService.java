/*
 * Creates one GroupManager per service instance in onCreate and hands the service itself to
 * in-process clients through LocalBinder, so clients call its methods directly and share that
 * single manager.
 */
package com.pellarel.perfect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pellarel.perfect.manger.GroupManager;

public class APPService extends Service {
    private GroupManager groupManager;

    public class LocalBinder extends Binder {
        public APPService getService() {
            return APPService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        groupManager = new GroupManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }
}
