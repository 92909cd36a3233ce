// Stand-in of the host program's short cast helper.
package it.tnx.commons;

public class cu {

    public static String s(Object o) {
        return CastUtils.toString(o);
    }
}
