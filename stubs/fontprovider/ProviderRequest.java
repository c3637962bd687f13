// Small working replacement for androidx core's FontRequest (outside library code, not served
// here): what a downloadable font is asked for, and from which provider.
package fontprovider;

import java.util.List;

public class ProviderRequest {
    public final String authority;
    public final String providerPackage;
    public final String query;
    /** Each list holds the certificates of one signing set of the provider package. */
    public final List<List<byte[]>> certificates;

    /**
     * Null arguments are kept here, unlike androidx FontRequest, which rejects them.
     */
    public ProviderRequest(String authority, String providerPackage, String query, List<List<byte[]>> certificates) {
        this.authority = authority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
    }
}
