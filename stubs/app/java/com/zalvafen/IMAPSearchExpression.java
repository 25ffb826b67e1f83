// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import jakarta.mail.Flags;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.HeaderTerm;
import jakarta.mail.search.SearchTerm;

/** A SEARCH criterion; all messages when it holds no term. */
public class IMAPSearchExpression {
    final SearchTerm term;

    private IMAPSearchExpression(SearchTerm term) {
        this.term = term;
    }

    public static IMAPSearchExpression searchAll() {
        return new IMAPSearchExpression(null);
    }

    public static IMAPSearchExpression searchUnread() {
        return new IMAPSearchExpression(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
    }

    public static IMAPSearchExpression searchFlagged() {
        return new IMAPSearchExpression(new FlagTerm(new Flags(Flags.Flag.FLAGGED), true));
    }

    public static IMAPSearchExpression searchHeader(String name, String value) {
        return new IMAPSearchExpression(new HeaderTerm(name, value));
    }
}
