package com.LorneNex.wishtalk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's contacts provider (com.android.contacts, and the legacy "contacts"
 * authority for phone rows): one raw contact per contact, data rows with their mimetype and
 * data1..data5, contacts with "starred". Selections: "col = ?" and "col LIKE ?" terms, all
 * (AND) or any (OR) of them; other terms are ignored.
 */
public class ContactsStandIn extends ContentProvider {
    static final List<Map<String, Object>> data = new ArrayList<>();
    static final Map<String, Integer> starred = new HashMap<>();
    static long nextId;

    static void install() {
        data.clear();
        starred.clear();
        nextId = 1;
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStandIn.class, "contacts");
    }

    /** A contact as the phone's contacts app would save it; returns its id. */
    static String add(String name, String... phones) {
        String id = Long.toString(nextId++);
        starred.put(id, 0);
        row(id, StructuredName.CONTENT_ITEM_TYPE, name, null);
        for (String p : phones) row(id, Phone.CONTENT_ITEM_TYPE, p, Phone.TYPE_MOBILE);
        return id;
    }

    private static Map<String, Object> row(String contact, String mimetype, Object data1, Object data2) {
        Map<String, Object> r = new HashMap<>();
        r.put("_id", Long.toString(nextId++));
        r.put("raw_contact_id", contact);
        r.put("contact_id", contact);
        r.put("mimetype", mimetype);
        r.put("data1", data1);
        r.put("data2", data2);
        data.add(r);
        return r;
    }

    static String name(String contact) {
        for (Map<String, Object> r : data)
            if (contact.equals(r.get("contact_id")) && StructuredName.CONTENT_ITEM_TYPE.equals(r.get("mimetype"))) return (String) r.get("data1");
        return null;
    }

    /** The rows a uri names: contacts, raw_contacts, data (all, phones, emails, one id), phone_lookup. */
    private List<Map<String, Object>> rows(Uri uri, String sel, String[] args) {
        List<String> p = uri.getPathSegments();
        String table = p.get(0), sub = p.size() > 1 ? p.get(1) : null;
        List<Map<String, Object>> out = new ArrayList<>();
        if (table.equals("contacts") || table.equals("raw_contacts")) {
            for (Map.Entry<String, Integer> c : starred.entrySet()) {
                Map<String, Object> r = new HashMap<>();
                r.put("_id", c.getKey());
                r.put("contact_id", c.getKey());
                r.put("starred", c.getValue());
                r.put("display_name", name(c.getKey()));
                if (sub == null || sub.equals(c.getKey())) out.add(r);
            }
        } else {
            boolean legacy = uri.getAuthority().equals("contacts"); // contacts/phones/<id>
            for (Map<String, Object> r : data) {
                String mt = (String) r.get("mimetype");
                if ((legacy || "phones".equals(sub) || table.equals("phone_lookup")) && !Phone.CONTENT_ITEM_TYPE.equals(mt)) continue;
                if ("emails".equals(sub) && !ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mt)) continue;
                if (table.equals("phone_lookup") && !sub.equals(r.get("data1"))) continue;
                String id = legacy ? sub : !table.equals("data") ? null : p.size() > 2 ? p.get(2) : sub != null && sub.matches("\\d+") ? sub : null;
                if (id != null && !id.equals(r.get("_id"))) continue;
                r.put("display_name", name((String) r.get("contact_id")));
                out.add(r);
            }
        }
        if (sel == null) return out;
        Matcher m = Pattern.compile("([A-Za-z_0-9]+)\\s*(=|LIKE)\\s*\\?").matcher(sel);
        List<String[]> terms = new ArrayList<>();
        while (m.find()) {
            int arg = sel.substring(0, m.end()).replaceAll("[^?]", "").length() - 1;
            terms.add(new String[]{m.group(1), m.group(2), args[arg]});
        }
        boolean any = sel.contains(" OR ");
        for (Iterator<Map<String, Object>> it = out.iterator(); it.hasNext(); ) {
            Map<String, Object> r = it.next();
            int hits = 0;
            for (String[] t : terms) {
                String v = String.valueOf(r.get(t[0]));
                if (t[1].equals("=") ? v.equals(t[2]) : v.matches(t[2].replace("%", ".*"))) hits++;
            }
            if (any ? hits == 0 : hits < terms.size()) it.remove();
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        List<Map<String, Object>> rows = rows(uri, sel, args);
        if (projection == null) projection = new String[]{"_id", "contact_id", "display_name", "data1", "data2"};
        MatrixCursor c = new MatrixCursor(projection);
        for (Map<String, Object> r : rows) {
            Object[] v = new Object[projection.length];
            for (int i = 0; i < v.length; i++) v[i] = r.get(projection[i]);
            c.addRow(v);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> p = uri.getPathSegments();
        if (p.get(0).equals("raw_contacts") && p.size() == 1) {
            String id = Long.toString(nextId++);
            starred.put(id, 0);
            return ContentUris.withAppendedId(uri, Long.parseLong(id));
        }
        String raw = p.size() > 2 ? p.get(1) : values.getAsString("raw_contact_id");
        Map<String, Object> r = row(raw, values.getAsString("mimetype"), null, null);
        for (String k : values.keySet()) if (!k.equals("raw_contact_id")) r.put(k, values.getAsString(k));
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong((String) r.get("_id")));
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        List<Map<String, Object>> rows = rows(uri, sel, args);
        for (Map<String, Object> r : rows) {
            if (uri.getPathSegments().get(0).equals("contacts")) starred.put((String) r.get("_id"), values.getAsInteger("starred"));
            else for (String k : values.keySet()) data.get(data.indexOf(r)).put(k, values.getAsString(k));
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        List<Map<String, Object>> rows = rows(uri, sel, args);
        for (Map<String, Object> r : rows) {
            if (uri.getPathSegments().get(0).endsWith("contacts")) {
                starred.remove(r.get("_id"));
                data.removeIf(d -> r.get("_id").equals(d.get("contact_id")));
            } else data.remove(r);
        }
        return rows.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
