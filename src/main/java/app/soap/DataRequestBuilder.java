package app.soap;

import android.text.TextUtils;

/**
 * The SOAP 1.1 body of a DataInterchange call: the caller's application id and secret, the
 * function code (A0001 new account, A0002 meter, A0005 mapping) and the AddNewData document,
 * carried as escaped text. The two server flags say which preset server the call is for; the
 * body is the same for all of them.
 */
public class DataRequestBuilder {
    public final String appId;
    public final String secret;
    public final String code;
    public final String data;
    public final boolean useServer3;
    public final boolean useServer4;

    public DataRequestBuilder(String appId, String secret, String code, String data,
                              boolean useServer3, boolean useServer4) {
        this.appId = appId;
        this.secret = secret;
        this.code = code;
        this.data = data;
        this.useServer3 = useServer3;
        this.useServer4 = useServer4;
    }

    public String build() {
        // Each value is htmlEncoded, so markup in the secret or the AddNewData document stays text
        // inside its element: "<a>" goes out as "&lt;a&gt;".
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><DataInterchange xmlns=\"http://tempuri.org/\">"
                + "<AppID>" + TextUtils.htmlEncode(appId) + "</AppID>"
                + "<AppSecret>" + TextUtils.htmlEncode(secret) + "</AppSecret>"
                + "<FunctionCode>" + TextUtils.htmlEncode(code) + "</FunctionCode>"
                + "<InputData>" + TextUtils.htmlEncode(data) + "</InputData>"
                + "</DataInterchange></soap:Body></soap:Envelope>";
    }
}
