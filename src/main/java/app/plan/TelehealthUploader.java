package app.plan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.UploadStatus;
import app.db.HealthDao;
import errors.UploadException;
import model.LocaleItem;

/**
 * Sends the readings not uploaded yet to the telehealth gateway page (TELEHEALTH_URL): one form
 * POST per reading with the gateway id and type, the meter id and the reading. The page answers
 * a result code of at most four characters: "0000" stored, "2003" stored with a message, "2002"
 * the meter is not mapped to a user. Stored readings get rec_status 1 and are not sent again.
 * Kept to what UploadRecordService calls (the auto-upload after an import binds that service).
 */
public class TelehealthUploader {
    public final HealthDao recordDao;
    public final SiteDao otherRecordDao;
    public List<String> failedDeviceIds;
    public String resultCode = "";

    public TelehealthUploader(SQLiteDatabase db) {
        recordDao = new HealthDao(db, 0);
        otherRecordDao = new SiteDao(new HealthDao(db, 2));
    }

    /** The telehealth systems the app knows (tele_health_system_url). */
    public static class SiteDao {
        public final HealthDao dao;

        public SiteDao(HealthDao dao) {
            this.dao = dao;
        }

        /** The known system URLs, one per line. */
        public String getTeleHealthSystemUrl() {
            List<String> urls = new ArrayList<>();
            for (Object site : dao.getTeleHealthUrls()) {
                urls.add(((LocaleItem) site).url);
            }
            return TextUtils.join("\n", urls);
        }
    }

    /**
     * A reply counts as success with HTTP 200 and, for an XML reply, no short status body, else
     * the status "0000" or "2003".
     */
    public static boolean isUploadSuccess(int httpCode, String status, boolean xmlReply) {
        if (httpCode != HttpURLConnection.HTTP_OK) {
            return false;
        }
        return xmlReply ? TextUtils.isEmpty(status) : "0000".equals(status) || "2003".equals(status);
    }

    public UploadStatus validateUrl(Map params) {
        String url = String.valueOf(params.get("TELEHEALTH_URL"));
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            return UploadStatus.UnknownURL;
        }
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol) ? UploadStatus.NoError : UploadStatus.InvalidURL;
        } catch (Exception e) {
            return UploadStatus.InvalidURL;
        }
    }

    /**
     * Posts 1 (uploading), 2 with UPLOAD_RECORDS/UPLOAD_RECORD_SIZE after each stored reading, then
     * 3 (done) or 5 (nothing to send). A refused reading ends the upload with an UploadException.
     */
    public void uploadRecords(Map params, Handler handler, boolean demo, Context context) {
        failedDeviceIds = new ArrayList<>();
        resultCode = "";
        List rows = recordDao.queryRecordRows("1", demo);
        if (rows.isEmpty()) {
            handler.sendEmptyMessage(5);
            return;
        }
        handler.sendEmptyMessage(1);
        int uploaded = 0;
        for (Object item : rows) {
            Object[] row = (Object[]) item;
            Map<String, String> form = new LinkedHashMap<>();
            form.put("GatewayID", String.valueOf(params.get("GATEWAY_ID")));
            form.put("GatewayType", String.valueOf(params.get("GATEWAY_TYPE")));
            form.put("MeterType", String.valueOf(row[9]));
            form.put("MeterID", String.valueOf(row[10]));
            form.put("MType", String.valueOf(row[1]));
            form.put("MTime", String.valueOf(row[2]));
            for (int i = 1; i <= 5; i++) {
                form.put("Value" + i, String.valueOf(row[2 + i]));
            }
            form.put("Slot", String.valueOf(row[8]));
            int httpCode;
            try {
                String[] reply = post(String.valueOf(params.get("TELEHEALTH_URL")), form);
                httpCode = Integer.parseInt(reply[0]);
                resultCode = reply[1];
            } catch (Exception e) {
                throw new IllegalArgumentException("connection failed", e);
            }
            if (!isUploadSuccess(httpCode, resultCode, false)) {
                if ("2002".equals(resultCode)) {
                    failedDeviceIds.add(form.get("MeterID"));
                }
                throw new UploadException("upload refused: " + resultCode, httpCode, resultCode);
            }
            HashMap<String, Object> values = new HashMap<>();
            values.put("rec_status", 1);
            HashMap<String, String> where = new HashMap<>();
            where.put("_id", String.valueOf(row[0]));
            recordDao.updateRows(values, where);
            uploaded++;
            Message message = handler.obtainMessage(2);
            Bundle data = new Bundle();
            data.putInt("UPLOAD_RECORDS", uploaded);
            data.putInt("UPLOAD_RECORD_SIZE", rows.size());
            message.setData(data);
            handler.sendMessage(message);
        }
        handler.sendEmptyMessage(3);
    }

    /** HTTP status and the trimmed reply body. */
    static String[] post(String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        return new String[]{String.valueOf(code), reply.toString("UTF-8").trim()};
    }
}
