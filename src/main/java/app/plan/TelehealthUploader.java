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
import app.db.BaseTableDao;
import app.db.HealthDao;
import app.model.DiaryRow;
import app.records.RecordDao;
import com.cyrobex.ifora.R;
import errors.UploadException;
import model.LocaleItem;

/**
 * Sends the readings and phase-two diary entries not uploaded yet to the telehealth gateway page
 * (TELEHEALTH_URL): one form POST per record with the gateway id and type and the record
 * (RecordType BG: meter type and id, the reading; RecordType DIARY: the diary fields). The page answers
 * a result code of at most four characters: "0000" stored, "2003" stored with a message, "2002"
 * the meter is not mapped to a user. Stored records get rec_status 1 and are not sent again.
 * Kept to what UploadRecordService calls (the auto-upload after an import binds that service).
 */
public class TelehealthUploader {
    public final HealthDao recordDao;
    public final SiteDao otherRecordDao;
    public final RecordDao diaryDao;
    public List<String> failedDeviceIds;
    /**
     * Code of the last reply received; send overwrites it on every post.
     */
    public String resultCode = "";

    public TelehealthUploader(SQLiteDatabase db) {
        recordDao = new HealthDao(db, 0);
        otherRecordDao = new SiteDao(new HealthDao(db, 2));
        diaryDao = new RecordDao(db, 0);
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
                // Every item must be a LocaleItem; no sites gives an empty string.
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
        // The ternary binds last: for a plain reply only "0000" or "2003" count, so (200, "2003",
        // false) succeeds and (500, "0000", false) fails.
        return xmlReply ? TextUtils.isEmpty(status) : "0000".equals(status) || "2003".equals(status);
    }

    public UploadStatus validateUrl(Map params) {
        String url = String.valueOf(params.get("TELEHEALTH_URL"));
        // A missing key reaches here as the text "null" through String.valueOf.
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
     * Posts 1 (uploading), 2 with UPLOAD_RECORDS/UPLOAD_RECORD_SIZE after each stored record, then
     * 3 (done) or 5 (nothing to send). Readings go first, then the phase-two diary entries. A
     * reading whose meter the server does not know ("2002") is kept for later and its meter put in
     * failedDeviceIds; the upload goes on with the others and ends with an UploadException: with
     * the message as-is when other records were stored, else with result code "2002". Any other
     * refusal ends the upload at once; a connection failure is an IllegalArgumentException.
     */
    public void uploadRecords(Map params, Handler handler, boolean demo, Context context) {
        // Reset each run so meters refused last time are tried again.
        failedDeviceIds = new ArrayList<>();
        resultCode = "";
        List rows = recordDao.queryRecordRows("1", demo);
        List diaries = diaryDao.getPhaseTwoDiaries(demo);
        // Includes readings that end up skipped; progress messages count only stored ones.
        int total = rows.size() + diaries.size();
        if (total == 0) {
            handler.sendEmptyMessage(5);
            return;
        }
        handler.sendEmptyMessage(1);
        int uploaded = 0;
        for (Object item : rows) {
            Object[] row = (Object[]) item;
            Map<String, String> form = gatewayForm(params, "BG");
            form.put("MeterType", String.valueOf(row[9]));
            form.put("MeterID", String.valueOf(row[10]));
            // After one "2002", later readings from the same meter are not posted in this run.
            if (failedDeviceIds.contains(form.get("MeterID"))) {
                continue;
            }
            form.put("MType", String.valueOf(row[1]));
            form.put("MTime", String.valueOf(row[2]));
            // Row layout: 0 row id, 1 type, 2 time, 3-7 Value1-Value5, 8 slot, 9 meter type, 10
            // meter id.
            for (int i = 1; i <= 5; i++) {
                form.put("Value" + i, String.valueOf(row[2 + i]));
            }
            form.put("Slot", String.valueOf(row[8]));
            if (send(params, form, recordDao, row[0])) {
                progress(handler, ++uploaded, total);
            } else {
                // The reading stays unmarked, so the next upload sends it again.
                failedDeviceIds.add(form.get("MeterID"));
            }
        }
        for (Object item : diaries) {
            DiaryRow diary = (DiaryRow) item;
            Map<String, String> form = gatewayForm(params, "DIARY");
            form.put("DTime", String.valueOf(diary.diaryDate));
            form.put("Category", String.valueOf(diary.planCategory));
            form.put("Carbs", diary.carbs == null ? "" : diary.carbs);
            form.put("Intensity", String.valueOf(diary.intensity));
            form.put("Duration", diary.duration == null ? "" : diary.duration);
            form.put("Dosage", String.valueOf(diary.dosage));
            form.put("InsulinType", String.valueOf(diary.insulinType));
            form.put("Note", diary.note == null ? "" : diary.note);
            send(params, form, diaryDao, diary.id);
            progress(handler, ++uploaded, total);
        }
        if (!failedDeviceIds.isEmpty()) {
            // uploaded includes diary entries. With nothing stored the list is cleared before the
            // throw, so callers see it empty.
            if (uploaded == 0) {
                failedDeviceIds.clear();
                throw new UploadException("meter not registered", HttpURLConnection.HTTP_OK, "2002");
            }
            throw new UploadException(context.getString(R.string.upload_message_no_mapping_result) + " "
                    + TextUtils.join(", ", failedDeviceIds), HttpURLConnection.HTTP_OK, "2002");
        }
        handler.sendEmptyMessage(3);
    }

    static Map<String, String> gatewayForm(Map params, String recordType) {
        // Insertion order is post order: the gateway fields and RecordType go first.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("GatewayID", String.valueOf(params.get("GATEWAY_ID")));
        form.put("GatewayType", String.valueOf(params.get("GATEWAY_TYPE")));
        form.put("RecordType", recordType);
        return form;
    }

    static void progress(Handler handler, int uploaded, int total) {
        Message message = handler.obtainMessage(2);
        Bundle data = new Bundle();
        data.putInt("UPLOAD_RECORDS", uploaded);
        data.putInt("UPLOAD_RECORD_SIZE", total);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Posts one record; when stored, marks its row (rec_status 1) so it is not sent again. False
     * for "2002" (meter not mapped); any other refusal throws.
     */
    boolean send(Map params, Map<String, String> form, BaseTableDao dao, Object id) {
        int httpCode;
        try {
            String[] reply = post(String.valueOf(params.get("TELEHEALTH_URL")), form);
            httpCode = Integer.parseInt(reply[0]);
            resultCode = reply[1];
        } catch (Exception e) {
            throw new IllegalArgumentException("connection failed", e);
        }
        if (!isUploadSuccess(httpCode, resultCode, false)) {
            if (httpCode == HttpURLConnection.HTTP_OK && "2002".equals(resultCode)) {
                // Reported as false so the caller can skip this meter and go on.
                return false;
            }
            throw new UploadException("upload refused: " + resultCode, httpCode, resultCode);
        }
        HashMap<String, Object> values = new HashMap<>();
        values.put("rec_status", 1);
        HashMap<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(id));
        dao.updateRows(values, where);
        return true;
    }

    /** HTTP status and the trimmed reply body. */
    static String[] post(String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Values must not be null for URLEncoder; the forms carry "" or "null" text instead.
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 30 s each; a timeout throws, which send reports as a connection failure.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        int code = conn.getResponseCode();
        // HTTP errors put the body on the error stream, which can be null, hence the check below.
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
        // Trimmed so a reply like "0000\r\n" still equals "0000".
        return new String[]{String.valueOf(code), reply.toString("UTF-8").trim()};
    }
}
