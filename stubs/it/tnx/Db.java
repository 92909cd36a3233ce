// Stand-in of the host program's it.tnx.Db: the same connection as gestioneFatture.Db.
package it.tnx;

import java.sql.Connection;

public class Db {

    public static Connection getConn() {
        return gestioneFatture.Db.getConn();
    }
}
