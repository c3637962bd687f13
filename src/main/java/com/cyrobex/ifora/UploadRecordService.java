/*
 * Uploads stored health records to a telehealth server on a worker thread and reports each stage
 * through a notification and app broadcasts. onCreate opens the writable database for the uploader
 * and builds two handlers: one on a background HandlerThread that only logs binds, and one on the
 * main looper that turns integer state codes into text. An UploadThread collects its parameters
 * when it is constructed. In run it checks the network and the URLs, uploads, and posts code 9,
 * then progress or an outcome code, and finally code 10 to that handler. The handler caches the
 * latest state in static fields shared across threads, and code 10 unbinds the stored connection
 * and re-enables broadcasts.
 */
package com.cyrobex.ifora;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.date.PrefsUtils;
import app.date.TdLinkDbHelper;
import errors.NoNetworkException;
import errors.UploadException;
import errors.UploadStatusException;
import bluetooth.scan.DeviceIdStore;
import network.NetworkUtils;
import app.plan.TelehealthUploader;
import app.config.UploadStatus;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

/**
 * A service that uploads records in the background.
 */
public class UploadRecordService extends Service {

    /**
     * Notification channel id; onCreate registers it on API 26 and later, and every upload
     * notification is built on it.
     */
    public static final String CHANNEL_ID = "upload";
    /**
     * True while an UploadThread's run is in progress; it is set and cleared on that worker thread
     * and read by onDestroy.
     */
    public static boolean uploading = false;
    /**
     * The finish code 10 unbinds serviceConnection only while this is true, then clears it
     * together with lastState.
     */
    public static boolean bound = false;
    /**
     * cache upload message
     */
    public static String lastMessage = "";
    /**
     * cache upload state
     */
    public static int lastState;
    /**
     * When set, upload state broadcasts are skipped; cleared when an upload finishes.
     */
    public static boolean suppressBroadcast = false;
    /**
     * The same binder instance is handed to every client by onBind.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Looper of the background HandlerThread; onDestroy quits it to end that thread.
     */
    public Looper looper;
    public BindMessageHandler bindHandler;
    /**
     * Posts from the upload thread are queued here and handled one at a time on the main thread,
     * in the order they were sent.
     */
    public UploadStateHandler uiHandler;
    /**
     * Shared by onCreate and UploadThread; its failedDeviceIds and resultCode also decide how code
     * 8 is worded.
     */
    public TelehealthUploader recordUploader;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Last status text; codes 9 and 10 reuse it, so their notification and broadcast repeat the
     * previous message.
     */
    public String statusText;
    public UploadThread uploadThread;
    /**
     * Used only to unbind when the finish code 10 arrives while bound is true.
     */
    public ServiceConnection serviceConnection;

    /**
     * Binder returned to bound clients.
     */
    public class LocalBinder extends Binder {
        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }

    /**
     * Order matters: the HandlerThread must be started before its looper is read for bindHandler,
     * and recordUploader must exist before any UploadThread is constructed, because that
     * constructor reads the uploader's DAO.
     */
    @Override
    public void onCreate() {
        /**
         * Starting a new {@link HandlerThread}
         */
        HandlerThread handlerThread = new HandlerThread("UploadRecordServiceArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        // get database handle
        TdLinkDbHelper dbHelper = TdLinkDbHelper.getInstance(
                getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        recordUploader = new TelehealthUploader(db);

        looper = handlerThread.getLooper();
        bindHandler = new BindMessageHandler(looper, this);
        // The no-argument Handler constructor binds to the calling thread's looper, and a
        // Service's onCreate runs on the main thread.
        uiHandler = new UploadStateHandler(this);
        // From API 26 a notification shows only on one of the app's channels.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.data_upload), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // A thread whose upload is still running keeps its reference; only an idle one is dropped.
        if (uploadThread != null && !uploading) {
            uploadThread = null;
        }
        // Quitting the looper ends the background HandlerThread started in onCreate.
        if (looper != null) {
            looper.quit();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind posts code 0 to the background handler, which only logs it, and then returns
        // the same binder.
        Message msg = bindHandler.obtainMessage();
        msg.what = 0;
        bindHandler.sendMessage(msg);
        return binder;
    }

    /**
     * Stores 0 under LAST_UPLOAD_TIME after a failure and the current epoch milliseconds
     * otherwise, so a failure wipes any earlier success time.
     */
    public static void updateLastUploadTime(UploadRecordService service, boolean isFailUpload) {
        Long time = 0L;
        if (isFailUpload) {
            time = 0L;
        } else {
            time = Calendar.getInstance().getTimeInMillis();
        }

        PrefsUtils.savePreference(service.getApplicationContext(),
                "LAST_UPLOAD_TIME", time);
    }

    /**
     * Handle bind message
     */
    public static final class BindMessageHandler extends Handler {
        /**
         * Weak, so a message left in the queue does not keep a destroyed service alive;
         * handleMessage returns early once the service is gone.
         */
        public final WeakReference<UploadRecordService> serviceRef;

        public BindMessageHandler(Looper looper, UploadRecordService service) {
            super(looper);
            serviceRef = new WeakReference<UploadRecordService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadRecordService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // Only code 0 from onBind is known; any other code is ignored.
            switch (msg.what) {
                case 0:
                    Log.i("UploadRecordService", "bind upload service");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handle UI messages
     */
    public static class UploadStateHandler extends Handler {
        public final WeakReference<UploadRecordService> serviceRef;

        public UploadStateHandler(UploadRecordService service) {
            serviceRef = new WeakReference<UploadRecordService>(service);
        }

        /**
         * Handles one state code: picks its text, shows a notification if the upload screen is
         * hidden, caches the state in static fields, broadcasts it, and on code 10 tears down the
         * binding.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || serviceRef == null) {
                return;
            }

            UploadRecordService service = serviceRef.get();
            if (service == null) {
                return;
            }

            String statusText = "";
            String title = service.getString(R.string.data_upload);

            switch (msg.what) {
                case 1:
                    statusText = service.getString(R.string.upload_message_uploading);
                    break;

                case 2:
                    // Code 2 carries the running count in UPLOAD_RECORDS; with 3, the plural form
                    // for 3 is chosen and 3 is also the format argument.
                    Bundle bundle = msg.getData();
                    int uploadedRecords = bundle.getInt("UPLOAD_RECORDS");
                    Resources res = service.getResources();
                    statusText = res.getQuantityString(
                            R.plurals.upload_message_upload_records,
                            uploadedRecords,
                            uploadedRecords);
                    break;

                case 3:
                    statusText = service.getString(R.string.upload_message_upload_successful);
                    // Success records the current time, while failure at code 4 writes 0.
                    updateLastUploadTime(serviceRef.get(), false);
                    break;

                case 5:
                    statusText = service.getString(R.string.upload_message_no_record_to_upload);
                    break;

                case 6:
                    statusText = service.getString(R.string.connet_to_internet);
                    break;

                case 4:
                    statusText = service.getString(R.string.upload_message_upload_fail);
                    updateLastUploadTime(serviceRef.get(), true);
                    break;

                case 7:
                    statusText = service.getString(R.string.upload_message_url_error);
                    break;

                case 11:
                    statusText = service.getString(R.string.upload_message_connection_fail);
                    break;

                // Codes 9 and 10 carry no text of their own, so they repeat the last stored
                // message.
                case 9:
                case 10:
                    statusText = service.statusText;
                    break;

                case 8:
                    // If some devices failed or the uploader's result code is 2003, msg.obj holds
                    // the exception message and is shown as is, and the upload still counts as
                    // done for the timestamp.
                    if ((service.recordUploader.failedDeviceIds != null
                            && service.recordUploader.failedDeviceIds.size() > 0) ||
                            service.recordUploader.resultCode.equals("2003")) {
                        statusText = String.valueOf(msg.obj);
                        updateLastUploadTime(serviceRef.get(), false);
                    } else {
                        // Otherwise arg1 is the HTTP status and obj is the server result code. A
                        // status of 200 with 2002 gives the no-mapping text, 200 with any other
                        // code gives the URL error text, and any other status gives the generic
                        // failure text.
                        int statusCode = msg.arg1;
                        String resultCode = String.valueOf(msg.obj);

                        if (statusCode == 200) {
                            if (resultCode.equals("2002")) {
                                statusText = service.getString(
                                        R.string.upload_message_no_mapping_result);
                            } else {
                                statusText = service.getString(R.string.upload_message_url_error);
                            }
                        } else {
                            statusText = service.getString(R.string.upload_message_upload_fail);
                        }
                    }
                    break;
            }

            // show the upload state in a notification while the upload screen is not visible
            if (!UploadActivity.activityVisible) {
                int lastState = UploadRecordService.lastState;
                service.notificationBuilder = new NotificationCompat.Builder(service, CHANNEL_ID);
                service.notificationBuilder.mNotification.icon =
                        R.drawable.ic_notification_launcher;
                service.notificationBuilder.setAutoCancel(true);

                Intent intent = new Intent(service, UploadActivity.class);
                intent.putExtra("START_BY_UPLOAD_SERVICE", true);
                // STATE passes the code that produced this notification on to UploadActivity.
                intent.putExtra("STATE", msg.what);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                // for API level 31
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
                }

                // hierarchy
                ArrayList<Intent> list = new ArrayList<>();
                ComponentName componentName = new ComponentName(service, UploadActivity.class);
                int index = list.size();
                while (true) {
                    try {
                        Intent parentIntent = NavUtils.getParentActivityIntent(service, componentName);
                        if (parentIntent == null) {
                            break;
                        }

                        list.add(index, parentIntent);
                        componentName = parentIntent.getComponent();
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("TaskStackBuilder", "Bad ComponentName while traversing " +
                                "activity parent metadata");
                        throw new IllegalArgumentException(e);
                    }
                }
                list.add(intent);

                // PendingIntent
                if (list.isEmpty()) {
                    throw new IllegalStateException("No intents added to TaskStackBuilder; cannot " +
                            "getPendingIntent");
                }
                Intent[] intents = list.toArray(new Intent[list.size()]);
                // Only the root intent, on a copy, gets NEW_TASK and CLEAR_TASK, so tapping the
                // notification rebuilds the task with the parent chain under UploadActivity.
                intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pIntent = PendingIntent.getActivities(service, 0, intents,
                        pendingFlags, null);

                // create notification
                service.notificationBuilder.mContentIntent = pIntent;
                service.notificationBuilder.setContentTitle(title);
                service.notificationBuilder.setContentText(statusText);

                // Code 2 shows a determinate bar, for example 3 of 10. Code 10 sets no bar, so the
                // finish notification has none, and every other code shows an indeterminate bar.
                if (msg.what == 2) {
                    // 設定進度條。
                    Bundle bundle = msg.getData();
                    int total = bundle.getInt("UPLOAD_RECORD_SIZE");
                    int progress = bundle.getInt("UPLOAD_RECORDS");
                    service.notificationBuilder.setProgress(total, progress, false);
                } else if (msg.what != 10) {
                    service.notificationBuilder.setProgress(0, 0, true);
                }

                NotificationManager notificationManager = (NotificationManager) service
                        .getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(7831,
                        service.notificationBuilder.build());
            }

            // The text is cached only after the switch, so codes 9 and 10 above read the previous
            // text before it is replaced here.
            service.statusText = statusText;
            lastState = msg.what;
            lastMessage = statusText;

            // broadcast the current state and message
            if (!suppressBroadcast) {
                Intent intent = new Intent();

                switch (msg.what) {
                    case 1:
                        intent.setAction("com.cyrobex.ifora.UPLOADING");
                        break;

                    case 2:
                        intent.setAction("com.cyrobex.ifora.ONE_RECORD_UPLOAD_DONE");
                        break;

                    case 3:
                        intent.setAction("com.cyrobex.ifora.UPLOAD_DONE");
                        break;

                    case 4:
                        intent.setAction("com.cyrobex.ifora.UPLOAD_FAIL");
                        break;

                    case 5:
                        intent.setAction("com.cyrobex.ifora.NO_RECORD_TO_UPLOAD");
                        break;

                    case 6:
                        intent.setAction("com.cyrobex.ifora.NO_INTERNET");
                        break;

                    case 7:
                        intent.setAction("com.cyrobex.ifora.UPLOAD_PARAMS_ERROR");
                        break;

                    case 8:
                        intent.setAction("com.cyrobex.ifora.UPLOAD_EXCEPTION");
                        break;

                    case 9:
                        intent.setAction("com.cyrobex.ifora.KEEP_SCREEN_ON");
                        break;

                    case 10:
                        intent.setAction("com.cyrobex.ifora.FINISH_UPLOAD");
                        break;

                    case 11:
                        intent.setAction("com.cyrobex.ifora.CONNECT_FAIL");
                        break;
                }

                intent.putExtra("UPLOAD_MESSAGE", service.statusText);
                service.getApplicationContext().sendBroadcast(intent);
            }

            // Every run posts code 10 last, so this teardown follows the outcome message: it
            // unbinds, resets bound and lastState, and re-enables broadcasts.
            if (msg.what == 10) {
                if (bound && service.serviceConnection != null) {
                    service.getApplicationContext().unbindService(service.serviceConnection);
                    bound = false;
                    lastState = 0;
                }

                if (suppressBroadcast) {
                    suppressBroadcast = false;
                }
            }
        }
    }

    /**
     * Non-static so it can reach the service's context, uploader and uiHandler; it writes the
     * shared uploading flag.
     */
    public class UploadThread extends Thread {

        public Map<String, Object> params;

        /**
         * Parameters are read once here, so preference changes made after construction do not
         * reach this run; GATEWAY_TYPE defaults to TDLink.
         */
        public UploadThread() {
            params = new HashMap<String, Object>();
            // collect upload parameters
            params.put("TELEHEALTH_URL", String.valueOf(PrefsUtils.getPreference
                    (getApplicationContext(), "TELEHEALTH_URL", "")));
            // GATEWAY_ID comes from DeviceIdStore under the given key rather than from
            // preferences.
            params.put("GATEWAY_ID", DeviceIdStore.loadOrCreateId
                    (getApplicationContext(), "iFORA_BG_UUID"));
            params.put("GATEWAY_TYPE", String.valueOf(PrefsUtils.getPreference
                    (getApplicationContext(), "GATEWAY_TYPE", "TDLink")));
            params.put("TELE_HEALTH_SYSTEM_URL", recordUploader.otherRecordDao
                    .getTeleHealthSystemUrl());
        }

        @Override
        public void run() {
            UploadStatus validate;
            try {
                // Code 9 is posted first, so listeners get KEEP_SCREEN_ON before any check can
                // fail.
                uploading = true;

                // keep screen awake
                uiHandler.sendEmptyMessage(9);

                // check the network connection status.
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    throw new NoNetworkException();
                }

                // check the parameters are correct.
                validate = recordUploader.validateUrl(params);
                // Any status other than NoError aborts with code 7 and carries that status as
                // msg.obj.
                if (!validate.equals(UploadStatus.NoError)) {
                    throw new UploadStatusException(validate);
                }

                // DEMO_MODE is parsed from the string form of the stored value, so only text equal
                // to true, in any letter case, enables it.
                boolean doRandom = Boolean.valueOf(PrefsUtils.getPreference
                        (getApplicationContext(), "DEMO_MODE", Boolean.FALSE)
                        .toString());
                // uiHandler is passed in so progress can be reported from inside the upload;
                // failedDeviceIds and resultCode are read after it returns or throws.
                recordUploader.uploadRecords(params, uiHandler, doRandom, getApplicationContext());

                if (recordUploader.failedDeviceIds != null
                        && recordUploader.failedDeviceIds.size() > 0) {
                    uiHandler.obtainMessage(8);
                }

            } catch (final NoNetworkException e) {
                uiHandler.sendEmptyMessage(6);

            } catch (UploadStatusException e) {
                Message msg = uiHandler.obtainMessage(
                        7,
                        0,
                        0,
                        e.error);
                msg.sendToTarget();

            } catch (final UploadException e) {
                // when some devices failed, report the exception message
                Message msg;
                if (recordUploader.failedDeviceIds != null
                        && recordUploader.failedDeviceIds.size() > 0) {
                    msg = uiHandler.obtainMessage(
                            8,
                            e.statusCode,
                            0,
                            e.getMessage());

                } else if (recordUploader.resultCode.equals("2003")) {
                    msg = uiHandler.obtainMessage(
                            8,
                            e.statusCode,
                            0,
                            e.getMessage());
                } else {
                    msg = uiHandler.obtainMessage(
                            8,
                            e.statusCode,
                            0,
                            e.resultCode);
                }
                msg.sendToTarget();

            } catch (final IllegalArgumentException e) {
                // IllegalArgumentException becomes the connection-failure code 11, while any other
                // exception becomes the generic failure code 4, which also resets the stored
                // upload time.
                uiHandler.sendEmptyMessage(11);
                Log.e("UploadRecordService", "connect web stie fail", e);

            } catch (final Exception e) {
                uiHandler.sendEmptyMessage(4);
                Log.e("UploadRecordService", "upload fail", e);

            } finally {
                // Runs even when an exception escapes, so the handler always gets code 10 after
                // the outcome and can unbind and re-enable broadcasts, and uploading is cleared.
                uiHandler.sendEmptyMessage(10);
                uploading = false;
            }
        }
    }
}
