/*
 * Creates identifiers for the app's saved record lists and moves those lists to and from disk.
 * Each id helper scans a caller's list. Long random ids and short random codes are drawn again
 * until no entry holds the same value, and numbers are the lowest positive value not yet used;
 * during the scan the helpers write "" over null ids and 1 over zero numbers in the list itself.
 * loadDataSaveAll/saveDataSaveAll and loadProfiles/saveProfiles pick a file in external storage or
 * in the app's files directory from the same preference, so a load only finds what a save wrote
 * while that setting is unchanged. Bytes go through Java serialization, with optional AES for the
 * combined data, and reading goes through AppDataInputStream, which admits only the app's data
 * classes plus ArrayList and HashMap.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersNotification;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRoots;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersStartStop;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.store.AppInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Holds no state: every method is static and works on a list passed in or on a file found through
 * the Context.
 */
public class DataSaveUtils {

    /**
     * Starts with a three-character code and, after each clash, rescans the whole list from the
     * start, so every replacement is checked against every entry. An empty list skips the loop and
     * returns the first code at once.
     */
    public static String generateUsersShortId(ArrayList<DataSaveServersUsers> data) {
        String username_new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        // sl is the length used for replacement codes, and i counts clashes since the last length
        // increase.
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersUsers server : data) {
                // Null codes are overwritten with "" in the caller's entry, so the list is changed
                // as a side effect of asking for a code.
                if (server.general_uniqueid_short == null)
                    server.general_uniqueid_short = "";

                if (server.general_uniqueid_short.equals(username_new_unique_short)) {
                    username_new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            // A full pass with no clash means the current code is free.
            if (!found)
                break;
            i++;
            // Every fourth clash raises the length. The first code and four retries are three
            // characters; at the fourth clash i reaches 4, sl becomes 4 and i resets, so retries
            // five to eight are four characters, and so on.
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return username_new_unique_short;
    }

    /**
     * Exact, case-sensitive match on the name, without trimming; hasDuplicateMiniName is the
     * looser check that also skips one entry.
     */
    public static boolean containsMiniName(ArrayList<DataSaveServersMini> data, String tag) {
        for (DataSaveServersMini mini : data) {
            if (mini.general_name.equals(tag))
                return true;
        }
        return false;
    }

    public static boolean isNotInEmptyList(String tag) {
        String[] not_in_empty_list = new String[0];
        List<String> list = Arrays.asList(not_in_empty_list);
        return !list.contains(tag);
    }

    /**
     * nextInt(28) gives 0 to 27, so each candidate is 12 to 39 characters long. The length is
     * drawn again on every clash, and the list is rescanned from the start after each new
     * candidate; an empty list returns the first draw.
     */
    public static String generateAllowedIpId(ArrayList<DataSaveServersAllowedIP> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersAllowedIP server : data) {
                // A null id becomes "" in the caller's entry before the comparison, so equals can
                // run without a null check.
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Returns the lowest number from 1 upward that no entry holds, with one full pass per
     * candidate. With numbers 1, 2 and 4, the passes for 1 and 2 find a match and the pass for 3
     * does not, so 3 is returned. An empty list gives 1.
     */
    public static int nextAllowedIpNumber(ArrayList<DataSaveServersAllowedIP> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersAllowedIP ip : data) {
                    // An entry still at 0 is set to 1 in the caller's list before the comparison.
                    // Two such entries both count as 1 from then on, and 1 is never handed out
                    // while either exists.
                    if (ip.general_uniqueid_number == 0)
                        ip.general_uniqueid_number = 1;
                    if (ip.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Same clash-and-lengthen scheme as generateUsersShortId, checked against
     * general_uniqueid_short of the allowed-IP entries. It starts at three characters and grows by
     * one after every fourth clash.
     */
    public static String generateAllowedIpShortId(ArrayList<DataSaveServersAllowedIP> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersAllowedIP ip : data) {
                if (ip.general_uniqueid_short == null)
                    ip.general_uniqueid_short = "";
                if (ip.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * True when another entry has the same name, ignoring case and spaces around the stored name.
     * The tag is compared as given, so a tag " Web" does not match a stored "web ". The entry
     * whose general_uniqueid equals current_uniqueid is skipped, so an entry being edited does not
     * clash with its own name.
     */
    public static boolean hasDuplicateMiniName(ArrayList<DataSaveServersMini> data, String tag, String current_uniqueid) {
        for (DataSaveServersMini mini : data) {
            if (mini.general_name.trim().equalsIgnoreCase(tag) && !mini.general_uniqueid.equals(current_uniqueid))
                return true;
        }
        return false;
    }

    /**
     * Long id for a mini entry, 12 to 39 characters, drawn again with a fresh length until no
     * entry in the list has it.
     */
    public static String generateMiniId(ArrayList<DataSaveServersMini> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersMini server : data) {
                // Null ids are rewritten to "" in the list so the equals call below cannot fail.
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Lowest free number from 1, found the same way as nextAllowedIpNumber. It is O(n²) in the
     * worst case, since each candidate costs a full pass.
     */
    public static int nextMiniNumber(ArrayList<DataSaveServersMini> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersMini mini : data) {
                    // Entries still at 0 are rewritten to 1 during the scan, so they count as
                    // holding 1.
                    if (mini.general_uniqueid_number == 0)
                        mini.general_uniqueid_number = 1;
                    if (mini.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Short code for a mini entry: three characters at first, then one more character after each
     * group of four clashes.
     */
    public static String generateMiniShortId(ArrayList<DataSaveServersMini> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersMini mini : data) {
                if (mini.general_uniqueid_short == null)
                    mini.general_uniqueid_short = "";
                if (mini.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * Long id for a notification, 12 to 39 characters. After a clash a new candidate with a new
     * random length replaces it, and the scan restarts so the new id is checked against all
     * entries.
     */
    public static String generateNotificationId(ArrayList<DataSaveServersNotification> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersNotification notification : data) {
                if (notification.general_uniqueid == null)
                    notification.general_uniqueid = "";
                if (notification.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Free-number search over the notifications. For numbers 2 and 3 the pass for 1 finds no
     * match, so 1 is returned even though it is lower than both.
     */
    public static int nextNotificationNumber(ArrayList<DataSaveServersNotification> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersNotification notification : data) {
                    // A zero number is stored back as 1 before comparing. This changes the
                    // caller's entry even when the method's result is not used.
                    if (notification.general_uniqueid_number == 0)
                        notification.general_uniqueid_number = 1;
                    if (notification.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Short code for a notification with the same growth rule: five three-character tries, then
     * four-character codes.
     */
    public static String generateNotificationShortId(ArrayList<DataSaveServersNotification> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersNotification notification : data) {
                if (notification.general_uniqueid_short == null)
                    notification.general_uniqueid_short = "";
                if (notification.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * Long id for an "other" entry; candidate length comes from nextInt(28) + 12, so 12 to 39.
     */
    public static String generateOtherId(ArrayList<DataSaveServersOther> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersOther server : data) {
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;

                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Lowest unused number among the "other" entries, counting from 1; an empty list returns 1
     * without scanning.
     */
    public static int nextOtherNumber(ArrayList<DataSaveServersOther> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersOther other : data) {
                    // Zero numbers become 1 in the list itself during the search.
                    if (other.general_uniqueid_number == 0)
                        other.general_uniqueid_number = 1;
                    if (other.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Short code for an "other" entry. Null codes in the list are first replaced with "", then the
     * clash count lengthens the code by one after every four clashes.
     */
    public static String generateOtherShortId(ArrayList<DataSaveServersOther> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersOther server : data) {
                if (server.general_uniqueid_short == null)
                    server.general_uniqueid_short = "";
                if (server.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * Long id for a profile, built like the other long ids. It loops until a full pass over the
     * profiles finds no entry with the candidate.
     */
    public static String generateProfileId(ArrayList<DataSaveProfiles> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveProfiles server : data) {
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;

                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Next free profile number. With numbers 1, 2 and 3 every pass up to 3 finds a match and 4 is
     * returned.
     */
    public static int nextProfileNumber(ArrayList<DataSaveProfiles> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveProfiles profiles : data) {
                    // A profile still at 0 is saved back as 1, so later calls see it as using 1.
                    if (profiles.general_uniqueid_number == 0)
                        profiles.general_uniqueid_number = 1;
                    if (profiles.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Short code for a profile, three characters at first and longer after repeated clashes, as in
     * generateUsersShortId.
     */
    public static String generateProfileShortId(ArrayList<DataSaveProfiles> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveProfiles profiles : data) {
                if (profiles.general_uniqueid_short == null)
                    profiles.general_uniqueid_short = "";
                if (profiles.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * Long id for a roots entry, 12 to 39 characters. It is drawn again with a fresh length on
     * each clash.
     */
    public static String generateRootsId(ArrayList<DataSaveServersRoots> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersRoots server : data) {
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;

                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Lowest free number among the roots entries, starting at 1.
     */
    public static int nextRootsNumber(ArrayList<DataSaveServersRoots> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersRoots roots : data) {
                    // Zero is treated as, and rewritten to, 1 in the caller's entry.
                    if (roots.general_uniqueid_number == 0)
                        roots.general_uniqueid_number = 1;
                    if (roots.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Short code for a roots entry with the clash-and-lengthen rule. An empty list returns the
     * first three-character code.
     */
    public static String generateRootsShortId(ArrayList<DataSaveServersRoots> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersRoots roots : data) {
                if (roots.general_uniqueid_short == null)
                    roots.general_uniqueid_short = "";
                if (roots.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * Long id for a rules entry. Each clash replaces the candidate and restarts the pass over
     * every rule.
     */
    public static String generateRulesId(ArrayList<DataSaveServersRules> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersRules server : data) {
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;

                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Lowest free number among the rules, from 1 upward, one full pass per candidate.
     */
    public static int nextRulesNumber(ArrayList<DataSaveServersRules> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersRules rules : data) {
                    // Rules still at 0 are set to 1 here, a change the caller's list keeps.
                    if (rules.general_uniqueid_number == 0)
                        rules.general_uniqueid_number = 1;
                    if (rules.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Short code for a rule: five tries at three characters, then four at four characters, and so
     * on until one is free.
     */
    public static String generateRulesShortId(ArrayList<DataSaveServersRules> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersRules rules : data) {
                if (rules.general_uniqueid_short == null)
                    rules.general_uniqueid_short = "";
                if (rules.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * Long id for a start/stop entry, 12 to 39 characters, redrawn until unique within the list.
     */
    public static String generateStartStopId(ArrayList<DataSaveServersStartStop> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersStartStop server : data) {
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;

                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Lowest free number among the start/stop entries; an empty list gives 1.
     */
    public static int nextStartStopNumber(ArrayList<DataSaveServersStartStop> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersStartStop startstop : data) {
                    // A start/stop entry at 0 is changed to 1 before the comparison.
                    if (startstop.general_uniqueid_number == 0)
                        startstop.general_uniqueid_number = 1;
                    if (startstop.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /**
     * Short code for a start/stop entry; the length starts at 3 and rises after every fourth
     * clash.
     */
    public static String generateStartStopShortId(ArrayList<DataSaveServersStartStop> data) {
        String new_unique_short = NetworkUtils.randomUpperAlphaNumeric(3);
        boolean found = false;
        int i = 0;
        int sl = 3;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersStartStop startstop : data) {
                if (startstop.general_uniqueid_short == null)
                    startstop.general_uniqueid_short = "";
                if (startstop.general_uniqueid_short.equals(new_unique_short)) {
                    new_unique_short = NetworkUtils.randomUpperAlphaNumeric(sl);
                    found = true;
                    break;
                }
            }
            if (!found)
                break;
            i++;
            if (i >= 4) {
                sl++;
                i = 0;
            }
        }
        return new_unique_short;
    }

    /**
     * Long id for a user entry, 12 to 39 characters. It is paired with generateUsersShortId for
     * the short form.
     */
    public static String generateUsersId(ArrayList<DataSaveServersUsers> data) {
        String new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
        boolean found = false;
        while (data.size() > 0) {
            found = false;
            for (DataSaveServersUsers server : data) {
                if (server.general_uniqueid == null)
                    server.general_uniqueid = "";
                if (server.general_uniqueid.equals(new_unique_id)) {
                    new_unique_id = NetworkUtils.randomUpperAlphaNumeric((new Random()).nextInt(28) + 12);
                    found = true;
                    break;

                }
            }
            if (!found)
                break;
        }
        return new_unique_id;
    }

    /**
     * Lowest free number among the users, from 1; entries at 0 are rewritten to 1 during the scan.
     */
    public static int nextUsersNumber(ArrayList<DataSaveServersUsers> data) {
        int new_unique_number = 1;
        if (data.size() > 0) {
            boolean found = false;
            while (true) {
                found = false;
                for (DataSaveServersUsers users : data) {
                    if (users.general_uniqueid_number == 0)
                        users.general_uniqueid_number = 1;
                    if (users.general_uniqueid_number == new_unique_number) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    break;
                new_unique_number++;
            }
        }
        return new_unique_number;
    }

    /* Used to load and save data */

    public static DataSaveAll loadDataSaveAll(Context context) {
        // Reads the combined data file; the preferences decide its folder and whether it is
        // decrypted. A missing or empty file gives a new DataSaveAll, and so does any content that
        // does not deserialize to one.
        PrefsStore sp = new PrefsStore(context);

        // These three keys are the same ones saveDataSaveAll reads, which lets a load find the
        // file and key that the last save used.
        boolean save_settings_to_sd = sp.getBoolean("settings_savesettingstosd", false);
        boolean encryption_enabled = sp.getBoolean("settings_encryption_enabled", false);
        String encryption_password = sp.getString("settings_encryption_password", "");

        File dsa_file = null;
        // The file name is the same in both folders; only the folder changes, so switching the
        // setting points reads at a different file.
        if(save_settings_to_sd)
            dsa_file = new File(getSdBackupDir(context) + "DataSaveAllFiles");
        else
            dsa_file = new File(getFilesDirPath(context) + "DataSaveAllFiles");

        if (!dsa_file.exists())
            return new DataSaveAll();

        byte[] bytes = FileUtils.readFileBytes(dsa_file);
        if (bytes.length == 0)
            return new DataSaveAll();

        // Decryption has to come before deserialize, since with encryption on the file holds what
        // encryptBytes produced at save time.
        if(encryption_enabled) {
            if(!encryption_password.equals("")) {
                try {
                    // The stored password is itself passed through decryptString. If that throws,
                    // the stored value is used unchanged as the key.
                    encryption_password = AesCrypto.decryptString(encryption_password);
                }
                catch(Exception e0) {}
            }
            try {
                // If this throws, a toast is shown and bytes keep the raw file contents. Those
                // still go to the check below, which returns a new DataSaveAll unless they form a
                // DataSaveAll stream.
                bytes = AesCrypto.decryptBytes(bytes, encryption_password);
            }
            catch(Exception e1) {
                // The toast has its own try because Toast.makeText throws on a thread without a
                // Looper; any such error is dropped.
                try{ Toast.makeText(context,"Error decrypting your settings: " + e1.getMessage(), Toast.LENGTH_LONG).show(); } catch(Exception e){}
            }
        }

        // deserialize returns null on any read error, and null fails instanceof, so bad data takes
        // the else branch. The second call builds the object that is returned, a separate instance
        // from the one tested.
        if (deserialize(bytes) instanceof DataSaveAll)
            return (DataSaveAll) DataSaveUtils.deserialize(bytes);
        else
            return new DataSaveAll();
    }

    /**
     * Writes dsa to the same file loadDataSaveAll reads, encrypting first when that is enabled. It
     * returns false only when encryption throws, and then nothing is written; otherwise it returns
     * true after the write call.
     */
    public static boolean saveDataSaveAll(Context context, DataSaveAll dsa) {
        PrefsStore sp = new PrefsStore(context);

        boolean save_settings_to_sd = sp.getBoolean("settings_savesettingstosd", false);
        boolean encryption_enabled = sp.getBoolean("settings_encryption_enabled", false);
        String encryption_password = sp.getString("settings_encryption_password", "");

        File dsa_file;
        if(save_settings_to_sd)
            dsa_file = new File(getSdBackupDir(context) + "DataSaveAllFiles");
        else
            dsa_file = new File(getFilesDirPath(context) + "DataSaveAllFiles");

        // Missing parent folders are created so that writeFileBytes has a directory to write into.
        if (!dsa_file.exists()) {
            if (!dsa_file.getParentFile().exists())
                dsa_file.getParentFile().mkdirs();
        }

        byte [] bytes = serialize(dsa);

        if(encryption_enabled) {
            if(!encryption_password.equals("")) {
                try {
                    // Same key derivation as in loadDataSaveAll; both must turn the stored value
                    // into the same key or saved data cannot be read back.
                    encryption_password = AesCrypto.decryptString(encryption_password);
                }
                catch(Exception e0) {}
            }
            try {
                bytes = AesCrypto.encryptBytes(bytes, encryption_password);
            }
            catch(Exception e1) {
                try{ Toast.makeText(context,"Error encrypting your settings: " + e1.getMessage(), Toast.LENGTH_LONG).show(); } catch(Exception e){}
                // Returns before the write, so the file on disk keeps its previous contents.
                return false;
            }
        }

        FileUtils.writeFileBytes(dsa_file, bytes);
        return true;
    }




    /**
     * Loads the profile list from a folder chosen by the same preference as the combined file,
     * without encryption. A missing, empty or unreadable file gives an empty list.
     */
    public static ArrayList<DataSaveProfiles> loadProfiles(Context context) {
        File dp_file = null;
        if(new PrefsStore(context).getBoolean("settings_savesettingstosd", false))
            dp_file = new File(getSdBackupDir(context) + "DataSaveProfiles");
        else
            dp_file = new File(getFilesDirPath(context) + "DataSaveProfiles");

        if (!dp_file.exists())
            return new ArrayList<>();

        byte[] bytes = FileUtils.readFileBytes(dp_file);
        if (bytes.length == 0)
            return new ArrayList<>();

        // Generics are erased at run time, so instanceof can only test for ArrayList. The element
        // type is judged by the first element alone, and an empty list is accepted as it is.
        if (deserialize(bytes) instanceof ArrayList) {
            ArrayList<DataSaveProfiles> list = (ArrayList<DataSaveProfiles>) DataSaveUtils.deserialize(bytes);
            if (list.size() == 0 || list.get(0) instanceof DataSaveProfiles)
                return (ArrayList<DataSaveProfiles>) DataSaveUtils.deserialize(bytes);
            else
                return new ArrayList<>();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Serializes the whole list into the profiles file, creating parent folders as needed, and
     * returns true whenever it finishes.
     */
    public static boolean saveProfiles(Context context, ArrayList<DataSaveProfiles> data) {
        File dp_file;
        if(new PrefsStore(context).getBoolean("settings_savesettingstosd", false))
            dp_file = new File(getSdBackupDir(context) + "DataSaveProfiles");
        else
            dp_file = new File(getFilesDirPath(context) + "DataSaveProfiles");

        if (!dp_file.exists()) {
            if (!dp_file.getParentFile().exists())
                dp_file.getParentFile().mkdirs();
        }
        byte [] bytes = serialize(data);
        FileUtils.writeFileBytes(dp_file, bytes);
        return true;
    }

    /**
     * Builds a folder path under external storage named after the app version string with spaces
     * and hyphens removed, so a value "A B-C" gives "ABC". It tries to create the folder, ignores
     * any failure, and returns the path with a trailing slash so callers can append a file name.
     */
    public static String getSdBackupDir(Context context) {
        String android_id = "";
        String appversion_s = AppInfo.getAppVersion(context, android_id).replace(" ", "").replace("-", "");
        String absloutefile = Environment.getExternalStorageDirectory() + "/" + appversion_s + "/";
        if (!FileUtils.fileExists(absloutefile)) {
            try {
                File folder = new File(absloutefile);
                folder.mkdirs();
            } catch (Exception e) {}
        }
        return Environment.getExternalStorageDirectory() + "/" + appversion_s + "/";
    }

    /**
     * The trailing slash lets callers append a file name directly, as with getSdBackupDir.
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir() + "/";
    }

    /* Serializing */

    public static byte[] serialize(Object obj) {
        // Turns obj into Java serialization bytes. obj and everything it references must be
        // Serializable; otherwise writeObject throws NotSerializableException, an IOException, and
        // null is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutput os = null;
        try {
            os = new ObjectOutputStream(out);
            os.writeObject(obj);
            // Closing flushes the buffered stream into out, so it must come before toByteArray or
            // the bytes could be cut short.
            os.close();
            return out.toByteArray();
        } catch (IOException e) {
            String err = "Error:" + e.getMessage();
            return null;
        }
    }

    /**
     * Reads one object back. Any ClassNotFoundException or IOException, including a class rejected
     * by AppDataInputStream, gives null instead of an exception, which is why callers test the
     * result with instanceof.
     */
    public static Object deserialize(byte[] data) {
        try {
            // The ObjectInputStream constructor reads the stream header at once, so bytes that do
            // not start with a serialization header fail here and also give null.
            ObjectInputStream is = new AppDataInputStream(new ByteArrayInputStream(data));
            Object o = is.readObject();
            is.close();
            return o;
        } catch (ClassNotFoundException | IOException e) {
            return null;
        }
    }

    /** Reads only what the app's saved files and remote-control messages are made of: its data classes and their lists and log maps. */
    public static class AppDataInputStream extends ObjectInputStream {
        /**
         * The super constructor reads and checks the stream header, so a bad header throws from
         * here before any class is resolved.
         */
        public AppDataInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Runs for each class descriptor in the stream before its class is loaded. String.matches
         * needs the whole name to match. \w+ allows only classes directly in the dataserializable
         * package, not nested ones whose names contain $, and the java.util branch allows only
         * ArrayList and HashMap. Any other name, such as a boxed number or an array type, throws
         * InvalidClassException and ends the read.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!desc.getName().matches("com\\.seldetra\\.serversultimate\\.library\\.dataserializable\\.\\w+|java\\.util\\.(ArrayList|HashMap)"))
                throw new InvalidClassException(desc.getName(), "not part of the app's data");
            return super.resolveClass(desc);
        }
    }


}
