// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Client identity sent with the IMAP ID command. */
public class IMAPIdentity {
    String vendor;
    String name;
    String version;

    public void setVendor(String vendor) { this.vendor = vendor; }

    public void setName(String name) { this.name = name; }

    public void setVersion(String version) { this.version = version; }
}
