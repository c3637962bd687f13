/*
 * Plain data holder for a site entry: a name, a URL, an encryption flag and a key byte array.
 */
package model;

public class LocaleItem {
    public boolean encrypted;
    public byte[] encryptionKey;
    public String siteName;
    public String url;
}
