/*
 * Checks whether a given service class of this app is running, and starts it only when it is not.
 * The check scans the running services the ActivityManager reports and matches both this app's
 * package name and the class name.
 */
package app.date;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import app.util.ValueMappers;

public class ServiceUtils {

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE is the list limit, so no running service is left out of the scan.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().equals(service.service.getPackageName())
                    && serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startServiceIfNotRunning(Context context, Class<?> serviceClass) {
        if (!isServiceRunning(context, serviceClass)) {
            Log.d("ServiceUtils", ValueMappers.newStringBuilder("Starting Service:").append(serviceClass.getSimpleName()).toString());
            Intent service = new Intent(context, serviceClass);
            // The explicit intent names the class directly. Both branches log the service's simple
            // name.
            context.startService(service);
        } else {
            Log.i("ServiceUtils", ValueMappers.newStringBuilder("Service already running !!!!! : ").append(serviceClass.getSimpleName()).toString());
        }
    }
}
