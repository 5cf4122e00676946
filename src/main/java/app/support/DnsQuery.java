/*
 * Builds a dnsjava Lookup for the name and record type, points it at the given server alone and
 * returns each answer's rdata as text; resolver and parsing errors are thrown to the caller.
 */
package app.support;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * One DNS question to the given server, answered by dnsjava.
 */
public class DnsQuery {

    /**
     * The records of the answer, one a line; empty when there are none.
     */
    public static String query(String server, String type, String domain) throws Exception {
        Lookup lookup = new Lookup(domain, Type.value(type));
        lookup.setResolver(new SimpleResolver(server));
        lookup.setCache(null);
        // run returns null when there is no answer, which leaves the result empty.
        Record[] records = lookup.run();
        StringBuilder sb = new StringBuilder();
        if (records != null) {
            for (Record record : records) {
                sb.append(record.rdataToString()).append("\n");
            }
        }
        return sb.toString();
    }
}
