package com.gallavio.client.source;

import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Encodes in the "exported" column the names of the services an item was exported to, separated
 * by the unit separator char. An item shared by link also lists SHARED_SERVICE.
 */
public class ExportsInfoHandler {

    private static final char SEP = 0x1f;

    public static final String SHARED_SERVICE = "shared";

    /**
     * @param exports service name to export time, may be null
     * @param shared true if the item is shared by link
     * @return the encoded value, empty when the item was never exported nor shared
     */
    public static String encode(Hashtable exports, boolean shared) {
        StringBuilder res = new StringBuilder();
        if (exports != null) {
            Enumeration keys = exports.keys();
            while (keys.hasMoreElements()) {
                append(res, (String) keys.nextElement());
            }
        }
        if (shared) {
            append(res, SHARED_SERVICE);
        }
        return res.toString();
    }

    public static String[] decodeServices(String encoded) {
        Vector<String> services = new Vector<String>();
        if (StringUtil.isNotNullNorEmpty(encoded)) {
            int start = 0;
            int idx;
            while ((idx = encoded.indexOf(SEP, start)) != -1) {
                addService(services, encoded.substring(start, idx));
                start = idx + 1;
            }
            addService(services, encoded.substring(start));
        }
        return services.toArray(new String[services.size()]);
    }

    private static void addService(Vector<String> services, String service) {
        if (service.length() > 0) {
            services.add(service);
        }
    }

    private static void append(StringBuilder res, String service) {
        if (res.length() > 0) {
            res.append(SEP);
        }
        res.append(service);
    }
}
