// Stand-in of the host program's DateUtils.
package it.tnx.commons;

import java.util.Calendar;

public class DateUtils {

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
