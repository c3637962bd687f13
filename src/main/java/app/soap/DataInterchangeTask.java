/*
 * Sends a request XML to a data-interchange web service as a background HTTP POST and turns the
 * reply into a compact "name=value;name=value" string or an "Error:KIND[:detail]" marker. The
 * constructor derives the endpoint from the stored TEMP_TELEHEALTH_URL preference. doInBackground
 * does the network call and both XML parses, then stores its outcome in the shared result field.
 * onPostExecute reads that field on the UI thread and either reports an error through the callback
 * or, for ID_DATA_INTER_CHANGE replies, dispatches on the request code. A successful A0001
 * registration chains a new A0005 mapping task.
 */
package app.soap;

import app.dialog.TeleHealthSettingsFragment.ConnectionTimeoutListener;
import app.dialog.RegisterSuccessAction;
import app.date.PrefsUtils;
import app.date.UiUtils;
import app.plan.TelehealthUploader;
import app.ui.RegisterFragment;
import app.util.ValueMappers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyrobex.ifora.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.config.AppConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.callback.ResultCallback;

/**
 * Register background task.
 */
public class DataInterchangeTask extends AsyncTask<String, Integer, String> {

    /**
     * Error markers are joined with ':' and split back apart on ':' in onPostExecute, so none of
     * these kind names may contain a colon.
     */
    private final String ERROR_STR = "Error";
    private final String ERROR_CONNECTION_TIMEOUT = "ERROR_CONNECTION_TIMEOUT";
    private final String ERROR_RESPONSE_CODE = "ERROR_RESPONSE_CODE";
    private final String ERROR_XML_PARSE = "ERROR_XML_PARSE";
    /**
     * Compared with "ID_DATA_INTER_CHANGE" in onPostExecute; any other action name gets error
     * handling only.
     */
    public final String actionName;
    public final String requestXml;
    public final String serviceUrl;
    public final TaskContext taskContext;
    /**
     * Selects the A0001, A0005 or A0002 branch when the reply is handled.
     */
    public final String requestCode;
    /**
     * Sent as the "op" query parameter on every request.
     */
    public final String operationName;
    /**
     * Written by doInBackground and read by onPostExecute instead of its parameter. It stays null
     * when a successful reply yields no fields, and then onPostExecute does nothing.
     */
    public Object result;

    public DataInterchangeTask(final Context context, String actionName,
            String operationName, String requestCode, String requestXml, final TaskContext taskContext, boolean useServer3, boolean useServer4) {

        String serverAsmxName = "/WebService/WS_DataInterchangeService.asmx";

        // Falls back to an empty string when the preference is unset.
        String targetServer = PrefsUtils.getPreference(context, "TEMP_TELEHEALTH_URL", "").toString();
        String originalServerName = targetServer;

        // Keeps only the part before "/DeliverData"; for example, "host/app/DeliverData/Upload"
        // becomes "host/app".
        if (targetServer.contains("/DeliverData")) {
            originalServerName = originalServerName.substring(0, originalServerName.indexOf("/DeliverData"));
        }

        this.actionName = actionName;
        this.requestCode = requestCode;
        this.requestXml = requestXml;
        this.operationName = operationName;

        // The ASMX path is appended to the trimmed base; the operation is added per request in
        // doInBackground.
        serviceUrl = ValueMappers.concat(originalServerName, serverAsmxName);

        this.taskContext = taskContext;
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        // progress is not reported
    }

    @Override
    public String doInBackground(String... params) {
        String responseString = "";
        int responseCode = 0;
        String responseStatus = "";
        HttpURLConnection conn;
        String actionResult = "";
        int j;

        try {
            final URL url = new URL(serviceUrl + "?op=" + operationName);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // Allows 120 s to connect but only 10 s between reads. Any timeout is thrown and ends
            // in the catch below.
            conn.setConnectTimeout(120000);
            conn.setReadTimeout(10000);

            // The body is the UTF-8 bytes of requestXml; setDoOutput(true) above is what permits
            // writing it.
            final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(requestXml.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // response body
            conn.getResponseCode();
            // For HTTP error statuses, HttpURLConnection throws here, so those replies also take
            // the catch branch.
            final InputStream is = conn.getInputStream();
            final BufferedInputStream bis = new BufferedInputStream(is);
            final BufferedReader br = new BufferedReader(new InputStreamReader(bis));
            String sResponeLine;

            // read response
            final StringBuilder sbStringBuilder = new StringBuilder();
            // Each line is re-terminated with "\r\n", so the collected text always ends with CRLF
            // when non-empty.
            while ((sResponeLine = br.readLine()) != null) {
                sbStringBuilder.append(sResponeLine).append("\r\n");
            }
            br.close();
            responseString = sbStringBuilder.toString();

            bis.close();

            responseCode = conn.getResponseCode();
            conn.disconnect();

            // a body of at most four characters is taken as the response status
            if (responseString.length() > 0 && responseString.length() <= 4) {
                // Because CRLF is appended, a one-line body "OK" becomes "OK\r\n" (4 chars) and is
                // kept as the status. A three-character line becomes 5 chars and is not.
                responseStatus = responseString;
            } else {
                responseStatus = "";
            }
        } catch (final Exception ex) {
            // Every exception from building the URL through reading the body is reported as
            // ERROR_CONNECTION_TIMEOUT. It is stored in result because onPostExecute reads the
            // field.
            actionResult = ERROR_STR + ":" + ERROR_CONNECTION_TIMEOUT;
            result = actionResult;
            return actionResult;
        }

        // The decision is delegated to TelehealthUploader.isUploadSuccess using the code and short
        // status. The body is parsed only when it returns true.
        final boolean isSuccess = TelehealthUploader.isUploadSuccess(responseCode, responseStatus, true);
        if (isSuccess) {
            String parantahXml = responseString;
            try {
                final DocumentBuilderFactory dbf1 = DocumentBuilderFactory.newInstance();
                final DocumentBuilder db1 = dbf1.newDocumentBuilder();
                final InputSource is1 = new InputSource();
                is1.setCharacterStream(new StringReader(parantahXml));

                final Document doc1 = db1.parse(is1);
                // Only the first DataInterchangeResult element is used. Its first child's text is
                // itself an XML document, which is parsed again below. A missing element leads to
                // a NullPointerException, reported as ERROR_XML_PARSE.
                final NodeList nl = doc1.getElementsByTagName("DataInterchangeResult");
                final Node e = nl.item(0);
                final String decryptDataInterchangeResult = e.getChildNodes().item(0).getNodeValue();

                final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();// xml解析
                final DocumentBuilder db = dbf.newDocumentBuilder();
                final InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(
                        decryptDataInterchangeResult));

                final Document doc = db.parse(is);
                final NodeList nodeList = doc.getElementsByTagName("AddNewResult");
                // Only the first AddNewResult element (index 0) is flattened.
                int i = 0;

                // 取得子節點
                for (j = 0; j < doc.getElementsByTagName("AddNewResult").item(i)
                        .getChildNodes().getLength(); j++) {
                    // Each child becomes "name=value;"; for example,
                    // <ReCode>00</ReCode><ReMsg>OK</ReMsg> yields "ReCode=00;ReMsg=OK;". Every
                    // child node, including any whitespace text node, needs a first child, or the
                    // exception becomes ERROR_XML_PARSE.
                    actionResult += String.format(
                            "%s=%s;",
                            doc.getElementsByTagName("AddNewResult").item(i)
                                    .getChildNodes().item(j).getNodeName(),
                            doc.getElementsByTagName("AddNewResult").item(i)
                                    .getChildNodes().item(j).getChildNodes()
                                    .item(0).getNodeValue());
                }

                // Drops the trailing separator, giving "ReCode=00;ReMsg=OK". result is assigned
                // only here on the success path.
                if (actionResult.endsWith(";")) {
                    actionResult = actionResult.substring(0, actionResult.length() - 1);// 刪除最後一個分號
                    result = actionResult;
                }
                return actionResult;

            } catch (final Exception ex) {
                // Falls through to the shared assignment of result at the end.
                actionResult = ERROR_STR + ":" + ERROR_XML_PARSE;
            }
        } else {
            // A short status is preferred as the detail; otherwise the numeric code is used. For
            // example, code 204 gives "Error:ERROR_RESPONSE_CODE:204".
            if (responseStatus.length() > 0) {
                actionResult = String.format("%s:%s:%s", ERROR_STR, ERROR_RESPONSE_CODE,
                        responseStatus);
            } else {
                actionResult = String.format("%s:%s:%s",
                        ERROR_STR, ERROR_RESPONSE_CODE, responseCode);
            }
        }
        result = actionResult;
        return actionResult;
    }

    @Override
    public void onPostExecute(String result) {
        if (this.taskContext != null) {
            final String serviceName = actionName;
            final String messageDetail = this.requestCode;
            if (this.result != null) {
                if (this.result.toString().startsWith(ERROR_STR + ":")) {
                    final String errorString = this.result.toString();
                    if (errorString.startsWith(ERROR_STR + ":")) {
                        // Index 1 is the error kind and index 2, when present, is the detail.
                        final String errorPages[] = errorString.split(":");
                        String errorMessage;
                        final String mainError = errorPages[1];
                        errorMessage = ((Context) taskContext.context).getString(R.string.callwebservice_unknow);
                        // Every error kind ends in ResultCallback.onTimeout(), so the callback
                        // must be a ResultCallback for error replies.
                        if (mainError.equals(ERROR_CONNECTION_TIMEOUT)) {
                            ((ResultCallback) taskContext.callback).onTimeout();
                        } else if (mainError.equals(ERROR_XML_PARSE)) {
                            ((ResultCallback) taskContext.callback).onTimeout();
                        } else if (mainError.equals(ERROR_RESPONSE_CODE)) {
                            // trim() strips the CRLF carried over from the response body before
                            // the integer parse.
                            final String errorReason = errorPages[2];
                            final int errorCode = Integer.valueOf(errorReason.trim()).intValue();
                            ((ResultCallback) taskContext.callback).onTimeout();
                        } else {
                            ((ResultCallback) taskContext.callback).onTimeout();
                        }
                        // Returning here keeps error text from being parsed as reply fields.
                        return;
                    }
                }

                if ((serviceName.equals("ID_DATA_INTER_CHANGE"))
                        && (taskContext.callback != null)) {
                    String str = this.result.toString();
                    // Fields are matched by substring: the first matching name wins, and the value
                    // is the text after the first '='. Slots are 0 ReCode, 1 ReMsg, 2 Caregiver
                    // and 3 CName. Absent fields stay "", so "ReCode=00;ReMsg=OK" gives
                    // ["00","OK","",""].
                    final String[] outputs = str.split(";");
                    final String[] actionResults = new String[]{"", "", "", ""};
                    for (int index = 0; index < outputs.length; index++) {
                        if (outputs[index].contains("ReCode")) {
                            actionResults[0] = outputs[index].substring(outputs[index]
                                    .indexOf('=') + 1);
                        } else if (outputs[index].contains("ReMsg")) {
                            actionResults[1] = outputs[index].substring(outputs[index]
                                    .indexOf('=') + 1);
                        } else if (outputs[index].contains("Caregiver")) {
                            actionResults[2] = outputs[index].substring(outputs[index]
                                    .indexOf('=') + 1);
                        } else if (outputs[index].contains("CName")) {
                            actionResults[3] = outputs[index].substring(outputs[index]
                                    .indexOf('=') + 1);
                        }

                    }
                    // A0001 is handled as registration. The callback must be a
                    // ConnectionTimeoutListener, and "00" is the only success code.
                    if (messageDetail.equals("A0001")) {
                        final ConnectionTimeoutListener listener = (ConnectionTimeoutListener) taskContext.callback;
                        final String reCode = actionResults[0];
                        final String reMsg = actionResults[1];
                        Objects.requireNonNull(listener);
                        if (reCode.equals("00")) {
                            // The stored base URL is reread through the owner's RegisterFragment
                            // context. Nothing further happens when it is empty.
                            final RegisterFragment fragment = listener.owner.registerFragment;
                            final String telehealthUrl = PrefsUtils.getPreference(fragment.getContext(),
                                    "TEMP_TELEHEALTH_URL", "").toString();
                            if (!TextUtils.isEmpty(telehealthUrl)) {
                                final String[] serverUrls = AppConfig.gatewayUrls;
                                String account;
                                String password;
                                boolean useServer4;
                                boolean useServer3;
                                // The stored URL is compared case-insensitively with
                                // gatewayUrls[3] and [4] to choose the credentials and server
                                // flags. Any other URL uses the third set.
                                if (telehealthUrl.equalsIgnoreCase(serverUrls[3])) {
                                    account = "account-one";
                                    password = "<PASSWORD_1>";
                                    useServer4 = false;
                                    useServer3 = true;
                                } else if (telehealthUrl.equalsIgnoreCase(serverUrls[4])) {
                                    account = "account-two";
                                    password = "<PASSWORD_2>";
                                    useServer3 = false;
                                    useServer4 = true;
                                } else {
                                    account = "account-three";
                                    password = "<PASSWORD_3>";
                                    useServer3 = false;
                                    useServer4 = false;
                                }
                                // Client ID and lower mapping are both "SAMPLEAPP" plus the stored
                                // user name; for example, "user1" gives "SAMPLEAPPuser1".
                                final String userName = PrefsUtils.getPreference(fragment.getContext(), "TEMP_USERNAME", "").toString();
                                final String clientId = String.format("SAMPLEAPP%s", userName);
                                final String lowerMapping = String.format("SAMPLEAPP%s", userName);
                                // Builds the A0005 mapping request. Account and password are
                                // HTML-escaped before going into the XML.
                                final String mappingXml = new DataRequestBuilder("sampleapp", "sampleapp", "A0005",
                                        String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><AddNewData><Account>%s</Account><Password>%s</Password><ACase><MappingData MappingType = \"P\" MappingDataClientID = \"%s\"><UMapping>%s</UMapping><LMapping>%s</LMapping></MappingData></ACase></AddNewData>",
                                                TextUtils.htmlEncode(account), TextUtils.htmlEncode(password), clientId, "Caregiver01", lowerMapping),
                                        useServer3, useServer4).build();
                                // The chained task uses the fragment's requestHelper as its
                                // context and callback, so its reply comes back through the A0005
                                // branch. requireNonNull stops the chain if the fragment has none.
                                final TaskContext fragmentTaskContext = fragment.requestHelper;
                                Objects.requireNonNull(fragmentTaskContext);
                                new DataInterchangeTask((Context) fragmentTaskContext.context, "ID_DATA_INTER_CHANGE",
                                        "DataInterchange", "A0005", mappingXml, fragmentTaskContext, useServer3,
                                        useServer4).execute(new String[0]);
                            }
                        } else {
                            // The failure dialog shows the localized failure text, then the
                            // server's ReMsg on a new line.
                            UiUtils.showMessageDialog(listener.owner.getContext(), R.string.registeration,
                                    String.format("%s\n%s", listener.owner.getString(R.string.register_fail), reMsg),
                                    false, null);
                        }
                    } else if (messageDetail.equals("A0005")) {
                        // A0005 is the mapping reply to a successful registration. On "00" the
                        // success dialog carries a RegisterSuccessAction built from the same
                        // listener.
                        final ConnectionTimeoutListener listener = (ConnectionTimeoutListener) taskContext.callback;
                        final String reCode = actionResults[0];
                        final String reMsg = actionResults[1];
                        Objects.requireNonNull(listener);
                        if (reCode.equals("00")) {
                            UiUtils.showMessageDialogRes(listener.owner.getContext(), R.string.registeration,
                                    R.string.register_new_account_success, false, new RegisterSuccessAction(listener));
                        } else {
                            UiUtils.showMessageDialog(listener.owner.getContext(), R.string.registeration,
                                    String.format("%s\n%s", listener.owner.getString(R.string.register_map_fail), reMsg),
                                    false, null);
                        }
                    } else if (messageDetail.equals("A0002")) {
                        // A0002 reports meter mapping. Success shows a fixed message; failure
                        // appends the server's ReMsg.
                        final ConnectionTimeoutListener listener = (ConnectionTimeoutListener) taskContext.callback;
                        final String reCode = actionResults[0];
                        final String reMsg = actionResults[1];
                        Objects.requireNonNull(listener);
                        if (reCode.equals("00")) {
                            UiUtils.showMessageDialogRes(listener.owner.getContext(), R.string.registeration,
                                    R.string.register_map_success, false, null);
                        } else {
                            UiUtils.showMessageDialog(listener.owner.getContext(), R.string.registeration,
                                    String.format("%s\n%s", listener.owner.getString(R.string.register_meter_fail), reMsg),
                                    false, null);
                        }
                    }
                }
            }
        }
    }
}
