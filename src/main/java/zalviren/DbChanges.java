/*
 * Applies a fixed sequence of one-time schema and data changes for withholding tax (ritenuta) and
 * rivalsa handling. Each step has an integer id, and the id is written to the log_ritenute table
 * only once the step succeeds. changes() first picks which purchase-invoice table names to target
 * and ensures the log table exists. It then runs each step through executeSql, which skips logged
 * ids, runs the statement, logs it and counts it in eseguiti. Two steps recompute stored totals of
 * every purchase-invoice header through rigeneraRitenute, and a non-zero eseguiti makes the user
 * restart.
 */
package zalviren;

import gestioneFatture.Db;
import gestioneFatture.logic.documenti.Documento;
import gestioneFatture.main;

import it.tnx.commons.CastUtils;
import it.tnx.commons.SwingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DbChanges {
    
    /**
     * Starts true and is set to false in changes() when the righ_fatt_acquisto table is found.
     */
    static boolean exist_ricevute = true;
    /**
     * Suffix appended to "righ_fatt" to name the purchase-invoice row table: righ_fatt_ricevute by
     * default, righ_fatt_acquisto once detection switches it.
     */
    static String nome_ricevute = "_ricevute";
    /**
     * Purchase-invoice header table used by the ALTER steps and by rigeneraRitenute; it must be
     * settled before any of them runs.
     */
    static String testate_ricevute = "fatture_ricevute_teste";
    
    /**
     * Counts statements applied by the single-statement executeSql during this run. It is static
     * and never reset, so a second call to changes() in the same process keeps the earlier count.
     */
    private static int eseguiti = 0;
    
    /**
     * Call order inside matters: table-name detection must come before every step that uses
     * testate_ricevute or nome_ricevute. The log table must exist before checkLog can ever return
     * true.
     */
    public static void changes() {
        System.out.println("inizio modifiche ritenute");
        
        try {
            // If the check throws, the exception is printed and the _ricevute defaults stay in
            // force for every later step.
            if(DbUtils.existTable(Db.getConn(), "righ_fatt_acquisto")) {
                exist_ricevute = false;
                nome_ricevute = "_acquisto";
                testate_ricevute = "test_fatt_acquisto";    
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Step 1 runs inline rather than through executeSql, so it does not count toward eseguiti.
        // On a first run the lookup in checkLog throws because log_ritenute is missing, which
        // yields false and triggers the CREATE.
        int idAggiornamento = 1;
        if (!checkLog(idAggiornamento)) {
            String sql1 = "create table log_ritenute (id int not null,descr varchar(255),data timestamp not null, PRIMARY KEY (id))";
            try {
                if (Db.executeSql(sql1)) {
                    writeLog(idAggiornamento, "creo tabella log ritenute");
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        
        // An id is only a key looked up in log_ritenute, so gaps in the numbering do no harm.
        // Reusing an id would silently skip the new statement wherever the old one was logged.
        int id = 2;
        String s = "CREATE TABLE `tipi_ritenuta` (id int NOT NULL auto_increment, descrizione varchar(200), percentuale decimal(5,2), PRIMARY KEY  (`id`))";
        String log = "aggiungo gestione ritenute";
        executeSql(id, s, log);
        
        id = 3;
        s = "insert into tipi_ritenuta (descrizione, percentuale) values ('RITENUTA 4% EX. ART. 25 TER, DPR 600/73', 4)";
        log = "aggiungo gestione ritenute";
        executeSql(id, s, log);
        
        id = 4;
        s = "ALTER TABLE `clie_forn` ADD COLUMN `rivalsa4pc` char(1) DEFAULT 'N'";
        log = "aggiungo gestione ritenute";
        executeSql(id, s, log);
        
        id = 5;
        s = "ALTER TABLE `test_fatt` ADD COLUMN `rivalsaInpsTesto` varchar(100) DEFAULT ''";
        log = "aggiungo gestione rivalsa";
        executeSql(id, s, log);
        
        id = 6;
        s = "ALTER TABLE `test_fatt` ADD COLUMN `rivalsaInpsPerc` decimal(5,2) DEFAULT 0";
        log = "aggiungo gestione rivalsa";
        executeSql(id, s, log);
        
        id = 7;
        s = "ALTER TABLE `clie_forn` ADD COLUMN `luogoNascita` varchar(100)";
        log = "aggiungo luogo di nascita cliente";
        executeSql(id, s, log);
        
        id = 8;
        s = "ALTER TABLE `clie_forn` ADD COLUMN `dataNascita` date";
        log = "aggiungo data di nascita cliente";
        executeSql(id, s, log);

        id = 9;
        s = "CREATE TABLE `certificati` (id int NOT NULL auto_increment, cliente int NOT NULL, anno int NOT NULL, PRIMARY KEY  (`id`))";
        log = "aggiungo certificati";
        executeSql(id, s, log);

        id = 11;
        s = "ALTER TABLE `certificati` MODIFY COLUMN `id` INT(11) NOT NULL;";
        log = "cambio autoinc certificati";
        executeSql(id, s, log);
        
        
        // Ids 12 and 13 repeat the ALTERs of ids 6 and 5. Where those columns already exist the
        // database rejects the statement, executeSql returns false without logging, and the step
        // is attempted again at every start.
        id = 12;
        s = "ALTER TABLE `test_fatt` ADD COLUMN `rivalsaInpsPerc` decimal(5,2) DEFAULT 0";
        log = "aggiungo gestione rivalsa";
        executeSql(id, s, log);
        
        id = 13;
        s = "ALTER TABLE `test_fatt` ADD COLUMN `rivalsaInpsTesto` varchar(100) DEFAULT ''";
        log = "aggiungo gestione rivalsa";
        executeSql(id, s, log);
        
        id = 14;
        s = "insert into tipi_ritenuta (descrizione, percentuale) values ('RITENUTA 20% art.25 dpr 600/73', 20)";
        log = "aggiungo ritenuta 20";
        executeSql(id, s, log);
        
        id = 15;
        // testate_ricevute resolves to test_fatt_acquisto or fatture_ricevute_teste, depending on
        // the detection at the top.
        s = "ALTER TABLE "+testate_ricevute+" ADD COLUMN ritenuta int NULL";
        log = "ritenute fatt acquisto";
        executeSql(id, s, log);
        
        id = 18;
        s = "ALTER TABLE "+testate_ricevute+" ADD COLUMN rivalsaInpsPerc decimal(5,2) DEFAULT 0";
        log = "ritenute fatt acquisto";
        executeSql(id, s, log);
        
        id = 19;
        s = "ALTER TABLE "+testate_ricevute+" ADD COLUMN rivalsaInpsTesto varchar(100) DEFAULT ''";
        log = "ritenute fatt acquisto";
        executeSql(id, s, log);
        
        id = 22;
        s = "insert into codici_iva set descrizione = 'Non Imponibile art.1 comma 100 finanz. 2008', descrizione_breve = 'Non Imponibile', percentuale = (0.00), codice = 'MIN';";
        log = "codice iva MIN";
        executeSql(id, s, log);
        
        try {
            // rigeneraRitenute is called directly, so this step does not count toward eseguiti. An
            // exception from its header query skips writeLog, and the step is retried at the next
            // start. Failures on single rows are caught inside and still let the step be logged.
            id = 23;
            if (!checkLog(id)) { 
                rigeneraRitenute();
                writeLog(id, "ritenute rigenerate");
                System.out.println("ZalviRen fine rigenerazione ritenute");              
            }                                  
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        id = 24;
        s = "CREATE TABLE `certificati_acq` (id int NOT NULL auto_increment, fornitore int NOT NULL, anno int NOT NULL, PRIMARY KEY  (`id`))";
        log = "aggiungo certificati acq";
        executeSql(id, s, log);

        id = 25;
        s = "ALTER TABLE `certificati_acq` MODIFY COLUMN `id` INT(11) NOT NULL;";
        log = "cambio autoinc certificati acq";
        executeSql(id, s, log);
        
        id = 26;
        // Ids 26 to 28 add the three columns that rigeneraRitenute writes. On a fresh database
        // step 23 runs before they exist, so its per-row updates fail and are only printed.
        s = "alter table  " + testate_ricevute + " add column totale_ritenuta decimal(15,5)";
        log = "Aggiungo totale_ritenuta";

        executeSql(id, s, log);

        id = 27;
        s = "alter table  " + testate_ricevute + " add column totale_da_pagare decimal(15,5)";
        log = "Aggiungo totale_ritenuta";
        executeSql(id, s, log);

        id = 28;
        s = "ALTER TABLE  "+ testate_ricevute +" ADD COLUMN totaleRivalsa decimal(15,5) DEFAULT 0";
        log = "Aggiungo Rivalsa";
        executeSql(id, s, log);
        
        try {
            // Step 29 repeats the regeneration now that totale_ritenuta, totale_da_pagare and
            // totaleRivalsa exist, giving every purchase header its computed totals once.
            id = 29;
            if (!checkLog(id)) {
                rigeneraRitenute();
                writeLog(id, "ritenute rigenerate");
                System.out.println("ZalviRen fine rigenerazione ritenute");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        // Ids 30 to 35 reissue the header ALTERs of ids 15 to 28 under new ids. Where the earlier
        // ones succeeded these are rejected and stay unlogged.
        id = 30;
        s = "ALTER TABLE " + testate_ricevute + " ADD COLUMN ritenuta int NULL";
        log = "ritenute fatt acquisto";
        executeSql(id, s, log);

        id = 31;
        s = "ALTER TABLE " + testate_ricevute + " ADD COLUMN rivalsaInpsPerc decimal(5,2) DEFAULT 0";
        log = "ritenute fatt acquisto";
        executeSql(id, s, log);

        id = 32;
        s = "ALTER TABLE " + testate_ricevute + " ADD COLUMN rivalsaInpsTesto varchar(100) DEFAULT ''";
        log = "ritenute fatt acquisto";
        executeSql(id, s, log);
        
        id = 33;
        s = "alter table " + testate_ricevute + " add column totale_ritenuta decimal(15,5)";
        log = "Aggiungo totale_ritenuta";
        executeSql(id, s, log);

        id = 34;
        s = "alter table " + testate_ricevute + " add column totale_da_pagare decimal(15,5)";
        log = "Aggiungo totale_ritenuta";
        executeSql(id, s, log);        

        id = 35;
        s = "ALTER TABLE "+ testate_ricevute +" ADD COLUMN totaleRivalsa decimal(15,5) DEFAULT 0";
        log = "Aggiungo Rivalsa";
        executeSql(id, s, log);        
        
        id = 36;
        // Step 11 removed auto_increment from id, so the key can be rebuilt as the composite (id,
        // cliente, anno). Step 37 does the same for the purchase-side table keyed on fornitore.
        s = "ALTER TABLE certificati  DROP PRIMARY KEY,  ADD PRIMARY KEY (id, cliente, anno)";
        log = "pk certificati";
        executeSql(id, s, log);      
        
        id = 37;
        s = "ALTER TABLE certificati_acq  DROP PRIMARY KEY,  ADD PRIMARY KEY (id, fornitore, anno)";
        log = "pk certificati acq";
        executeSql(id, s, log);   
        
        
        //Tabella gestione rivalse
        id = 38;
        s = "CREATE TABLE tipi_rivalsa (id int NOT NULL auto_increment, descrizione VARCHAR(255), percentuale DECIMAL(5,2), massimale DECIMAL(10,2), PRIMARY KEY  (`id`))";
        log = "aggiungo tabella gestione rivalse";
        executeSql(id, s, log);
        
        id = 39;
        s = "CREATE TABLE `dati_azienda_ritenute` ("
                + "\t`id_azienda` INT(10) NOT NULL,"
                + "\t`nome` VARCHAR(150) NULL,"
                + "\t`indirizzo` VARCHAR(250) NULL,"
                + "\t`cap` VARCHAR(10) NULL,"
                + "\t`localita` VARCHAR(100) NULL,"
                + "\t`provincia` VARCHAR(100) NULL,"
                + "\t`nato_a` VARCHAR(200) NULL,"
                + "\t`nato_il` VARCHAR(20) NULL,"
                + "\tPRIMARY KEY (`id_azienda`)"
                + ")";
        log = "nuova tab dati per ritenute";
        executeSql(id, s, log);
        
        id = 40;
        s = "ALTER TABLE righ_fatt ADD COLUMN flag_rivalsa char(1) DEFAULT 'S'";
        log = "flag_rivalsa";
        executeSql(id, s, log);      
        
        id = 41;
        // Targets righ_fatt_acquisto or righ_fatt_ricevute depending on nome_ricevute. Id 49
        // issues the same statement again under a new id and log text.
        s = "ALTER TABLE righ_fatt" + nome_ricevute + " ADD COLUMN flag_rivalsa char(1) DEFAULT 'S'";
        log = "flag_rivalsa";
        executeSql(id, s, log);      
        
        id = 42;
        s = "ALTER TABLE righ_ddt ADD COLUMN flag_rivalsa char(1) DEFAULT 'S'";
        log = "flag_rivalsa";
        executeSql(id, s, log);         
        
        id = 43;
        s = "ALTER TABLE righ_ddt_acquisto ADD COLUMN flag_rivalsa char(1) DEFAULT 'S'";
        log = "flag_rivalsa";
        executeSql(id, s, log); 
        
        id = 44;
        s = "ALTER TABLE righ_ordi ADD COLUMN flag_rivalsa char(1) DEFAULT 'S'";
        log = "flag_rivalsa";
        executeSql(id, s, log);  
        
        id = 45;
        s = "ALTER TABLE righ_ordi_acquisto ADD COLUMN flag_rivalsa char(1) DEFAULT 'S'";
        log = "flag_rivalsa";
        executeSql(id, s, log);      
        
        id = 46;
        s = "ALTER TABLE test_fatt ADD COLUMN rivalsa int NULL";
        log = "rivalsa fatture vendita";
        executeSql(id, s, log);
        
        id = 47;
        s = "ALTER TABLE " + testate_ricevute + " ADD COLUMN rivalsa int NULL";
        log = "rivalsa fatture acquisto";
        executeSql(id, s, log);
        
        id = 48;
        // Seeds the single row with id_azienda 1; the other columns stay NULL.
        s = "insert into dati_azienda_ritenute (id_azienda) values (1)";
        log = "nuova tab dati per ritenute";
        executeSql(id, s, log);
        
        id = 49;
        s = "ALTER TABLE righ_fatt" + nome_ricevute + " ADD COLUMN flag_rivalsa char(1) DEFAULT 'S'";
        log = "flag_rivalsa 2";
        executeSql(id, s, log);
        
        id = 50;
        s = "ALTER TABLE " + testate_ricevute + " ADD COLUMN rivalsa int NULL";
        log = "rivalsa fatture acquisto 2";
        executeSql(id, s, log);
        
        id = 51;
        // DECIMAL(6,3) holds up to 999.999, so a rate such as 4.125 now fits where DECIMAL(5,2)
        // kept only two decimals.
        s = "ALTER TABLE `tipi_rivalsa` CHANGE COLUMN `percentuale` `percentuale` DECIMAL(6,3) NULL DEFAULT NULL";
        log = "3 cifre decimali su rivalsa e ritenuta";
        executeSql(id, s, log);
        
        id = 52;
        s = "ALTER TABLE `tipi_ritenuta` CHANGE COLUMN `percentuale` `percentuale` DECIMAL(6,3) NULL DEFAULT NULL";
        log = "3 cifre decimali su rivalsa e ritenuta";
        executeSql(id, s, log);
        
        id = 53;
        s = "ALTER TABLE `test_fatt` CHANGE COLUMN `rivalsaInpsPerc` `rivalsaInpsPerc` DECIMAL(6,3) NULL DEFAULT NULL";
        log = "3 cifre decimali su rivalsa e ritenuta";
        executeSql(id, s, log);
        
        id = 54;
        // Ids 54, 56, 58, 60, 62 and 64 name the acquisto tables directly instead of going through
        // testate_ricevute or nome_ricevute.
        s = "ALTER TABLE `test_fatt_acquisto` CHANGE COLUMN `rivalsaInpsPerc` `rivalsaInpsPerc` DECIMAL(6,3) NULL DEFAULT NULL";
        log = "3 cifre decimali su rivalsa e ritenuta";
        executeSql(id, s, log);
        
        id = 55;
        s = "ALTER TABLE `test_fatt` ADD COLUMN `totale_imponibile_ritenuta` DECIMAL(15,5) NULL";
        log = "campo per impobiile ritenuta";
        executeSql(id, s, log);
        
        id = 56;
        s = "ALTER TABLE `test_fatt_acquisto` ADD COLUMN `totale_imponibile_ritenuta` DECIMAL(15,5) NULL";
        log = "campo per impobiile ritenuta";
        executeSql(id, s, log);

        id = 57;
        s = "ALTER TABLE `test_fatt` ADD COLUMN `percentuale_ritenuta` DECIMAL(5,2) NULL";
        log = "campo per percentuale ritenuta";
        executeSql(id, s, log);
        
        id = 58;
        s = "ALTER TABLE `test_fatt_acquisto` ADD COLUMN `percentuale_ritenuta` DECIMAL(5,2) NULL";
        log = "campo per percentuale ritenuta";
        executeSql(id, s, log);
        
        id = 59;
        // The inner join copies the rate only onto headers whose ritenuta matches a tipi_ritenuta
        // id. Headers with a NULL or unmatched ritenuta keep percentuale_ritenuta unchanged.
        s = "UPDATE test_fatt t JOIN tipi_ritenuta tr on t.ritenuta = tr.id SET t.percentuale_ritenuta = tr.percentuale";
        log = "campo per percentuale ritenuta";
        executeSql(id, s, log);
        
        id = 60;
        s = "UPDATE test_fatt_acquisto t JOIN tipi_ritenuta tr on t.ritenuta = tr.id SET t.percentuale_ritenuta = tr.percentuale";
        log = "campo per percentuale ritenuta";
        executeSql(id, s, log);
        
        id = 61;
        // Ids 61 and 62 repeat the copies of 59 and 60 under new ids, so they run once more on
        // databases where 59 and 60 were already logged.
        s = "UPDATE test_fatt t JOIN tipi_ritenuta tr on t.ritenuta = tr.id SET t.percentuale_ritenuta = tr.percentuale";
        log = "campo per percentuale ritenuta";
        executeSql(id, s, log);
        
        id = 62;
        s = "UPDATE test_fatt_acquisto t JOIN tipi_ritenuta tr on t.ritenuta = tr.id SET t.percentuale_ritenuta = tr.percentuale";
        log = "campo per percentuale ritenuta";
        executeSql(id, s, log);
                
        id = 63;
        s = "ALTER TABLE righ_fatt ADD COLUMN flag_anticipazioni CHAR(1) NULL DEFAULT NULL";
        log = "campo per anticipazioni";
        executeSql(id, s, log);
        
        id = 64;
        s = "ALTER TABLE righ_fatt_acquisto ADD COLUMN flag_anticipazioni CHAR(1) NULL DEFAULT NULL";
        log = "campo per anticipazioni";
        executeSql(id, s, log);
                
        // Both flags come from the pluginRitenute section of the ini file and default to false.
        // Each becomes 'S' when true and 'N' when false.
        boolean sottraiRivalsa = main.fileIni.getValueBoolean("pluginRitenute", "sottrai_rivalsa", false);
        boolean totaleFatElenco = main.fileIni.getValueBoolean("pluginRitenute", "totale_fatture_in_elenco", false);
        
        // The UPDATE has no WHERE clause, so every row of dati_azienda receives the same two
        // values.
        s = "update dati_azienda set sottrai_rivalsa = '" + (sottraiRivalsa ? "S" : "N") + "', totale_fattura_in_elenco = '" + (totaleFatElenco ? "S" : "N") + "'";
        String desc = "correzioni def sottrai rivalsa e totale fattura in elenco";        
        // Step 65 is handled inline with the same check, run and log sequence as executeSql, but
        // it does not count toward eseguiti.
        id = 65;
        if (!checkLog(id)) {
            if (!Db.executeSql(s)) {
                System.out.println("error in DbChanges sql="+s);
            } else {
                writeLog(id, desc);
                System.out.println("ok DbChanges sql="+s);
            }
        }        
        
        // Only statements applied through the single-statement executeSql raise eseguiti. A run
        // where only steps 1, 23, 29 or 65 applied shows no message.
        if (eseguiti>0)
            SwingUtils.showInfoMessage(main.getPadreFrame(),"Sono state effettuati dei cambiamenti alla struttura del database dal plugin Ritenute\nDevi riavviare Invoicex");
        System.out.println("fine modifiche ritenute");
    }
    
    /**
     * Returns true only when a log row with this id exists. Any exception, including a missing
     * log_ritenute table, returns false, so the step will be attempted.
     */
    private static  boolean checkLog(int id) {
        try {
            if (!DbUtils.containRows(Db.getConn(), "select * from log_ritenute where id = "+id))
                return false;
            else 
                return true;                
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }
    
    /**
     * Stores only id and descr, with desc quoted as VARCHAR by Db.pc. The returned value reflects
     * only whether an exception was thrown; the boolean from Db.executeSql is not checked.
     */
    private static boolean writeLog(int id, String desc) {
        try {
            Db.executeSql("insert into log_ritenute (id,descr) values ("+id+","+Db.pc(desc,"VARCHAR")+")");
            return true;
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns true when the step was already logged or has just succeeded, and false only when the
     * statement fails. A failed step is not logged and is retried at the next start. Only the
     * success path increments eseguiti.
     */
    private static boolean executeSql(int id, String sql, String desc) {
        if (!checkLog(id)) {
            if (!Db.executeSql(sql)) {
                System.out.println("error in DbChanges id="+id);
                System.out.println("error in DbChanges sql="+sql);
                return false;
            } else {
                writeLog(id, desc);
                System.out.println("ok DbChanges id="+id);
                System.out.println("ok DbChanges sql="+sql);
                eseguiti++;
                return true;
            }
        }
        return true;
    }
    
    /**
     * Runs the statements in order and stops at the first failure. The id is logged only when all
     * succeed, and statements before a failure stay applied, so a retry reissues them. Unlike the
     * single-statement variant it neither prints nor counts toward eseguiti.
     */
    private static boolean executeSql(int id, Vector sql, String desc) {
        boolean ok = true;
        if (!checkLog(id)) {
            for (int i=0; i<sql.size(); i++) {
                if (!Db.executeSql(String.valueOf(sql.get(i)))) {                    
                    ok = false;
                    break;
                } 
            }
            if (ok) {
                writeLog(id, desc);
                return true;
            } else {
                return false;
            }            
        } else {
            return true;
        }        
        
    }
    
    /**
     * Reads every header of testate_ricevute ordered by serie, anno and numero. Each is reloaded
     * as a received-invoice Documento by numero, serie and anno, its ritenuta and rivalsa
     * percentage are taken from the header row, and totals are recomputed. The three resulting
     * totals are written back. An exception from the header query propagates to the caller, while
     * per-row exceptions are printed and the loop continues.
     */
    private static void rigeneraRitenute () throws Exception {
        System.out.println("ZalviRen inizio rigenerazione ritenute");            
        ArrayList<Map> list = DbUtils.getListMap(Db.getConn(), "select id, serie, numero, anno, ritenuta, rivalsaInpsPerc from "+testate_ricevute+" order by serie, anno, numero");
        for (Map row : list) {
            try {
                System.out.println("row = "+row);
                Documento doc = new Documento();
                doc.load(Db.INSTANCE, CastUtils.toInteger0(row.get("numero")), CastUtils.toString(row.get("serie")), CastUtils.toInteger0(row.get("anno")), Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA);
                doc.setRitenuta(CastUtils.toInteger0(row.get("ritenuta")));
                // The header's own values are applied before calcolaTotali, so the recomputed
                // totals follow the ritenuta id and rivalsa percentage stored on the header.
                doc.setRivalsa_inps_perc(PluginCastUtils.toDouble(row.get("rivalsaInpsPerc")));
                doc.calcolaTotali();
                System.out.println("doc.getTotaleRitenuta = "+doc.getTotale_ritenuta());

                HashMap update = new HashMap();
                update.put("totale_ritenuta", doc.getTotale_ritenuta());
                update.put("totale_da_pagare", doc.getTotale_da_pagare());
                update.put("totaleRivalsa", doc.getTotale_rivalsa());
                // The SET clause is built from the three-entry map by DbUtils.prepareSqlFromMap
                // and limited to the header's own id, so only that invoice is changed.
                String sqlupdate = "update "+testate_ricevute+" set "+DbUtils.prepareSqlFromMap(update)+" where id = "+row.get("id");
                DbUtils.tryExecQuery(Db.getConn(), sqlupdate);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
