package model;

/**
 * Plain holder whose fields are neither read nor checked here.
 */
public class LocaleItem {
    public boolean expired;
    public byte[] signature;
    public String key;
    public String secret;
}
