/*
 * Turns each broadcast it receives into an INTERNET_STATUS broadcast. Its STATUS extra reflects
 * what CommonUtils.isConnectedNotRoaming reports at that moment, so listeners get a simple integer
 * state.
 */
package com.obsalio.chatenglish.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLog;
import app.util.CommonUtils;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any false result, whatever its cause inside CommonUtils, is reported as status 1.
        boolean connection = CommonUtils.isConnectedNotRoaming(context);
        Intent statusIntent = new Intent("INTERNET_STATUS");
        // STATUS: 0 = connected, 1 = disconnected
        if (connection){
            AppLog.logInfo("NET", "Connected");
            statusIntent.putExtra("STATUS", 0);
        }else {
            AppLog.logInfo("NET", "Disconnected");
            statusIntent.putExtra("STATUS", 1);
        }
        context.sendBroadcast(statusIntent);
    }
}
