/*
 * Holds one contact's names, organization, note, and typed phone and email lists, and converts
 * them to and from vCard 2.1 text. toVCard escapes each value and writes CRLF-ended lines.
 * fromVCard unfolds continuation lines, splits each line at its first colon into name, parameters
 * and value, and unescapes the value.
 */
package com.gallavio.android.source.pim.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact as exchanged with the server: a vCard 2.1 (N, FN, TEL, EMAIL, ORG, NOTE) in both
 * directions.
 */
public class Contact {

    /**
     * A typed value (phone number or email address); the type is the vCard type (CELL, HOME,
     * WORK, or null).
     */
    public static class Field {
        private final String type;
        private final String value;

        public Field(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    private String familyName;
    private String givenName;
    private String displayName;
    private String organization;
    private String note;
    /**
     * These lists are final and are handed out as they are by the getters, so a caller's changes
     * go straight into the contact.
     */
    private final List<Field> phones = new ArrayList<>();
    private final List<Field> emails = new ArrayList<>();

    public String getFamilyName() { return familyName; }
    public void setFamilyName(String familyName) { this.familyName = familyName; }
    public String getGivenName() { return givenName; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getOrganization() { return organization; }
    public void setOrganization(String organization) { this.organization = organization; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public List<Field> getPhones() { return phones; }
    public List<Field> getEmails() { return emails; }

    public void addPhone(String type, String number) {
        phones.add(new Field(type, number));
    }

    public void addEmail(String type, String address) {
        emails.add(new Field(type, address));
    }

    public String toVCard() {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        // N is always written, even with both names null, because escape turns null into an empty
        // string; family name Doe with no given name gives N:Doe;;;;.
        sb.append("N:").append(escape(familyName)).append(';').append(escape(givenName)).append(";;;\r\n");
        if (displayName != null) {
            sb.append("FN:").append(escape(displayName)).append("\r\n");
        }
        for (Field phone : phones) {
            // A typed phone gives, for example, TEL;CELL:+1 555; an untyped one is a plain TEL:
            // line. Emails always carry INTERNET before the optional type.
            sb.append("TEL").append(phone.getType() != null ? ";" + phone.getType() : "")
                    .append(':').append(escape(phone.getValue())).append("\r\n");
        }
        for (Field email : emails) {
            sb.append("EMAIL;INTERNET").append(email.getType() != null ? ";" + email.getType() : "")
                    .append(':').append(escape(email.getValue())).append("\r\n");
        }
        if (organization != null) {
            sb.append("ORG:").append(escape(organization)).append("\r\n");
        }
        if (note != null) {
            sb.append("NOTE:").append(escape(note)).append("\r\n");
        }
        sb.append("END:VCARD\r\n");
        return sb.toString();
    }

    /**
     * Reads the properties this class knows; the others are ignored. Folded lines are joined.
     */
    public static Contact fromVCard(String vcard) {
        Contact contact = new Contact();
        // Folded lines (a break followed by a space, or a CRLF followed by a tab) are joined
        // first, so a folded value is read whole.
        String unfolded = vcard.replace("\r\n ", "").replace("\r\n\t", "").replace("\n ", "");
        for (String line : unfolded.split("\r?\n")) {
            int colon = line.indexOf(':');
            // Lines with no colon, or starting with one, have no property name and are skipped;
            // splitting at the first colon lets the value hold colons.
            if (colon <= 0) {
                continue;
            }
            String[] nameAndParams = line.substring(0, colon).split(";");
            String name = nameAndParams[0].toUpperCase();
            String value = line.substring(colon + 1);
            String type = null;
            // Types are read as TYPE=CELL or as bare CELL, in any case, and only CELL, HOME and
            // WORK count, with the last one winning. For example, TEL;TYPE=cell;PREF gives CELL,
            // while INTERNET leaves the type null.
            for (int i = 1; i < nameAndParams.length; i++) {
                String param = nameAndParams[i].toUpperCase();
                if (param.startsWith("TYPE=")) {
                    param = param.substring(5);
                }
                if ("CELL".equals(param) || "HOME".equals(param) || "WORK".equals(param)) {
                    type = param;
                }
            }
            switch (name) {
                case "N":
                    // The limit -1 keeps empty parts, so N:;Ann;;; gives a null family name
                    // through emptyToNull and the given name Ann; a value with no semicolon sets
                    // the given name to null.
                    String[] parts = value.split(";", -1);
                    contact.familyName = emptyToNull(unescape(parts[0]));
                    contact.givenName = parts.length > 1 ? emptyToNull(unescape(parts[1])) : null;
                    break;
                case "FN":
                    contact.displayName = emptyToNull(unescape(value));
                    break;
                case "TEL":
                    // Phone and email values are kept even when empty, unlike the single-valued
                    // properties.
                    contact.addPhone(type, unescape(value));
                    break;
                case "EMAIL":
                    contact.addEmail(type, unescape(value));
                    break;
                case "ORG":
                    // Organization components are joined with spaces and trimmed, so
                    // ORG:Acme;Sales gives Acme Sales and ORG:Acme; gives Acme.
                    contact.organization = emptyToNull(unescape(value.replace(";", " ").trim()));
                    break;
                case "NOTE":
                    contact.note = emptyToNull(unescape(value));
                    break;
                default:
                    break;
            }
        }
        return contact;
    }

    private static String escape(String value) {
        // The backslash is escaped first, so the backslashes added for semicolons and newlines are
        // not doubled.
        return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace("\n", "\\n");
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash before n or N becomes a newline, and before any other character yields
            // that character; a trailing lone backslash is kept.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
