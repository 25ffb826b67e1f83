// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import jakarta.mail.internet.InternetAddress;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A mailbox with an optional display name. */
public class Address {
    private final String displayName;
    private final String mailbox;

    Address(String displayName, String mailbox) {
        this.displayName = displayName;
        this.mailbox = mailbox;
    }

    public static Address addressWithMailbox(String mailbox) {
        return new Address(null, mailbox);
    }

    public static Address addressWithDisplayName(String displayName, String mailbox) {
        return new Address(displayName, mailbox);
    }

    /** Parses "Name &lt;box@host&gt;"; input that holds no address gives an Address whose mailbox is null. */
    public static Address addressWithRFC822String(String text) {
        List<Address> parsed = parse(text);
        return parsed.isEmpty() ? new Address(null, null) : parsed.get(0);
    }

    public static String RFC822StringForAddresses(List<Address> addresses) {
        List<String> parts = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address != null && address.mailbox != null) parts.add(address.RFC822String());
            }
        }
        return String.join(", ", parts);
    }

    public String mailbox() { return mailbox; }

    public String displayName() { return displayName; }

    /** Display form, names left unencoded. */
    public String RFC822String() {
        return internetAddress().toUnicodeString();
    }

    InternetAddress internetAddress() {
        try {
            InternetAddress address = new InternetAddress();
            address.setAddress(mailbox);
            if (displayName != null && !displayName.isEmpty()) address.setPersonal(displayName, StandardCharsets.UTF_8.name());
            return address;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Address> parse(String text) {
        List<Address> result = new ArrayList<>();
        if (text == null || text.isBlank()) return result;
        try {
            for (InternetAddress address : InternetAddress.parseHeader(text, false)) {
                if (address.getAddress() != null && !address.getAddress().isEmpty()) {
                    result.add(new Address(address.getPersonal(), address.getAddress()));
                }
            }
        } catch (Exception ignored) {
            // Junk input reads as no address.
        }
        return result;
    }

    static InternetAddress[] toInternet(List<Address> addresses) {
        List<InternetAddress> result = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address != null && address.mailbox != null) result.add(address.internetAddress());
            }
        }
        return result.toArray(new InternetAddress[0]);
    }

    @Override
    public String toString() {
        return RFC822String();
    }
}
