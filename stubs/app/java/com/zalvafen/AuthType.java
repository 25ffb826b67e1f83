// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Authentication choices; 0 lets the server's offer decide. */
public class AuthType {
    public static final int AuthTypeSASLNone = 0;
    public static final int AuthTypeSASLPlain = 1 << 1;
    public static final int AuthTypeSASLLogin = 1 << 4;
    public static final int AuthTypeXOAuth2 = 1 << 8;
}
