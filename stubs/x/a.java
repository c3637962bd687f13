// Small working replacement for androidx core's FontRequest (outside library code, not served
// here) under its shrunk name; e is the request's identifier, the cache key's stem.
package x;

import java.util.List;

public final class a extends fontprovider.ProviderRequest {
    public final String e;

    public a(String authority, String providerPackage, String query, List<List<byte[]>> certificates) {
        super(authority, providerPackage, query, certificates);
        e = authority + "-" + providerPackage + "-" + query;
    }

    /** The platform's request for the same font. */
    public android.provider.FontRequest platform() {
        return new android.provider.FontRequest(authority, providerPackage, query, certificates);
    }
}
