/*
 * Keeps three static lookup tables, filled once in the static initializer: region label to time
 * server host, timezone display label to an id from 1 to 52, and short GMT offset name to the same
 * ids. The getters hand out the maps themselves, and the reverse lookups scan them to turn a host
 * or an id back into a key. LinkedHashMap keeps insertion order, so iterating lists servers and
 * timezones in the order they are put.
 */
package alnenix.com.Main.Defined;

import java.util.LinkedHashMap;
import java.util.Map;

public class NTP {

    /**
     * Region label to host name; getServerName maps a host back to its label.
     */
    private static Map<String, String> servers = new LinkedHashMap<>();
    /**
     * Display label to id, one label for each id from 1 to 52, so getTimezoneName finds at most
     * one match.
     */
    private static Map<String, Integer> timezones;
    /**
     * Offset name to id; several ids share one offset, so this map ends with fewer keys than ids.
     */
    private static Map<String, Integer> timezonesString;

    static {
        servers.put("Germany", "de.pool.ntp.org");
        servers.put("North America", "north-america.pool.ntp.org");
        servers.put("China", "cn.pool.ntp.org");
        servers.put("France", "fr.pool.ntp.org");
        servers.put("United Kingdom", "uk.pool.ntp.org");
        servers.put("Taiwan", "tock.stdtime.gov.tw");


        timezones = new LinkedHashMap<>();
        timezones.put("(GMT-11:00) Midway Island, Samoa", 1);
        timezones.put("(GMT-10:00) Hawaii", 2);
        timezones.put("(GMT-09:00) Alaska", 3);
        timezones.put("(GMT-08:00) Pacific Time", 4);
        timezones.put("(GMT-07:00) Mountain Time", 5);
        timezones.put("(GMT-07:00) Arizona", 6);
        timezones.put("(GMT-06:00) Central Time", 7);
        timezones.put("(GMT-06:00) Middle America", 8);
        timezones.put("(GMT-05:00) Indiana East, Colombia", 9);
        timezones.put("(GMT-05:00) Eastern Time", 10);
        timezones.put("(GMT-04:00) Atlantic Time, Brazil West", 11);
        timezones.put("(GMT-04:00) Bolivia, Venezuela", 12);
        timezones.put("(GMT-03:00) Guyana", 13);
        timezones.put("(GMT-03:00) Brazil East, Greenland", 14);
        timezones.put("(GMT-02:00) Mid-Atlantic", 15);
        timezones.put("(GMT-01:00) Azores Islands", 16);
        timezones.put("(GMT) Gambia, Liberia, Morocco", 17);
        timezones.put("(GMT) England", 18);
        timezones.put("(GMT+01:00) Czech Republic, N", 19);
        timezones.put("(GMT+01:00) Germany", 20);
        timezones.put("(GMT+01:00) Tunisia", 21);
        timezones.put("(GMT+02:00) Greece, Ukraine, Turkey, Israel", 22);
        timezones.put("(GMT+02:00) South Africa", 23);
        timezones.put("(GMT+03:00) Iraq, Jordan, Kuwait, Israel(Summer Time)", 24);
        timezones.put("(GMT+03:00) Moscow Winter Time", 25);
        timezones.put("(GMT+04:00) Armenia", 26);
        timezones.put("(GMT+05:00) Pakistan, Russia", 27);
        timezones.put("(GMT+06:00) Bangladesh, Russia", 28);
        timezones.put("(GMT+07:00) Thailand, Russia", 29);
        timezones.put("(GMT+08:00) China Coast, Hong Kong", 30);
        timezones.put("(GMT+08:00) Taipei", 31);
        timezones.put("(GMT+08:00) Singapore, Malaysia", 32);
        timezones.put("(GMT+08:00) Australia (WA)", 33);
        timezones.put("(GMT+09:00) Japan, Korea", 34);
        timezones.put("(GMT+09:00) Korean", 35);
        timezones.put("(GMT+10:00) Guam, Russia", 36);
        timezones.put("(GMT+10:00) Australia (QLD, TAS,NSW,ACT,VIC)", 37);
        timezones.put("(GMT+11:00) Solomon Islands", 38);
        timezones.put("(GMT+12:00) Fiji", 39);
        timezones.put("(GMT+12:00) New Zealand", 40);
        timezones.put("Indian/Chagos", 41);
        timezones.put("Indian/Christmas", 42);
        timezones.put("Indian/Cocos", 43);
        timezones.put("Indian/Kerguelen", 44);
        timezones.put("Indian/Mahe", 45);
        timezones.put("Indian/Maldives", 46);
        timezones.put("Indian/Mauritius", 47);
        timezones.put("Indian/Reunion", 48);
        timezones.put("Indian/Antananarivo", 49);
        timezones.put("Indian/Comoro", 50);
        timezones.put("Indian/Mayotte", 51);
        timezones.put("Indian/Kolkata", 52);

        // Repeated keys overwrite earlier ids, so only the last id per key remains
        timezonesString = new LinkedHashMap<String, Integer>();
        timezonesString.put("GMT-11", 1);
        timezonesString.put("GMT-10", 2);
        timezonesString.put("GMT-9", 3);
        timezonesString.put("GMT-8", 4);
        timezonesString.put("GMT-7", 5);
        timezonesString.put("GMT-7", 6);
        timezonesString.put("GMT-6", 7);
        timezonesString.put("GMT-6", 8);
        timezonesString.put("GMT-5", 9);
        timezonesString.put("GMT-5", 10);
        timezonesString.put("GMT-4", 11);
        timezonesString.put("GMT-4", 12);
        timezonesString.put("GMT-3", 13);
        timezonesString.put("GMT-3", 14);
        timezonesString.put("GMT-2", 15);
        timezonesString.put("GMT-1", 16);
        timezonesString.put("GMT", 17);
        timezonesString.put("GMT", 18);
        timezonesString.put("GMT+1", 19);
        timezonesString.put("GMT+1", 20);
        timezonesString.put("GMT+1", 21);
        timezonesString.put("GMT+2", 22);
        timezonesString.put("GMT+2", 23);
        timezonesString.put("GMT+3", 24);
        timezonesString.put("GMT+3", 25);
        timezonesString.put("GMT+4", 26);
        timezonesString.put("GMT+5", 27);
        timezonesString.put("GMT+6", 28);
        timezonesString.put("GMT+7", 29);
        timezonesString.put("GMT+8", 30);
        timezonesString.put("GMT+8", 31);
        timezonesString.put("GMT+8", 32);
        timezonesString.put("GMT+8", 33);
        timezonesString.put("GMT+9", 34);
        timezonesString.put("GMT+9", 35);
        timezonesString.put("GMT+10", 36);
        timezonesString.put("GMT+10", 37);
        timezonesString.put("GMT+11", 38);
        timezonesString.put("GMT+12", 39);
        timezonesString.put("GMT+12", 40);
        timezonesString.put("Indian/Chagos", 41);
        timezonesString.put("Indian/Christmas", 42);
        timezonesString.put("Indian/Cocos", 43);
        timezonesString.put("Indian/Kerguelen", 44);
        timezonesString.put("Indian/Mahe", 45);
        timezonesString.put("Indian/Maldives", 46);
        timezonesString.put("Indian/Mauritius", 47);
        timezonesString.put("Indian/Reunion", 48);
        timezonesString.put("Indian/Antananarivo", 49);
        timezonesString.put("Indian/Comoro", 50);
        timezonesString.put("Indian/Mayotte", 51);
        timezonesString.put("Indian/Kolkata", 52);


    }

    /**
     * Returns the shared map itself, so a change a caller makes is seen by every later lookup.
     */
    public static Map<String, String> getServer() {
        return servers;
    }

    /**
     * Host comparison ignores case; the loop visits every entry, so the last matching region wins,
     * and null is returned when no host matches.
     */
    public static String getServerName(String s) {

        String name = null;

        for (String key : servers.keySet()) {
            if (servers.get(key).equalsIgnoreCase(s)) {
                name = key;
            }
        }

        return name;

    }

    /**
     * The Integer from the map is unboxed, so == compares values. Example: id 5 finds nothing
     * because "GMT-7" was overwritten with 6, so the call retries with 6 and returns "GMT-7"; id
     * 17 gives "GMT" the same way. An id of 0 or below climbs to 1 and returns "GMT-11". The id
     * must be at most 52, since above that no entry exists and the recursion does not end.
     */
    public static String getTimeZoneGMTName(int id) {
        String name = null;

        for (String key : timezonesString.keySet()) {
            if (timezonesString.get(key) == id) {
                name = key;
            }
        }

        // Ids overwritten by a later entry fall through to the next id
        if (name == null) {
            return getTimeZoneGMTName(id + 1);
        }

        return name;
    }

    /**
     * Returns null for an id outside 1 to 52; there is no retry, since every id here has its own
     * label.
     */
    public static String getTimezoneName(int id) {
        String name = null;

        for (String key : timezones.keySet()) {
            if (timezones.get(key) == id) {
                name = key;
            }
        }

        return name;
    }

    /**
     * Returns the live label-to-id map; iteration starts at id 1 and follows insertion order.
     */
    public static Map<String, Integer> getTimezones() {
        return timezones;
    }

    /**
     * Returns the live offset map; an offset put several times keeps its first place in iteration
     * but holds its last id.
     */
    public static Map<String, Integer> getTimezonesString() {
        return timezonesString;
    }
}
