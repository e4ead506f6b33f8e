// Stand-in for an obfuscated commons-lang3 date helper (org.apache.commons.lang3.b.a_2), not the
// real class: it hands on to commons-lang3's DateUtils.addSeconds.
package org.apache.commons.lang3.b;

import org.apache.commons.lang3.time.DateUtils;

import java.util.Date;

public class a_2 {
    /** The date that many seconds later. */
    public static Date a(Date date, int seconds) {
        return DateUtils.addSeconds(date, seconds);
    }
}
