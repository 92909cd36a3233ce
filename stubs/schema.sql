-- Stand-in of the host program's schema: only the tables and columns that the ritenute plug-in
-- (and this stand-in) reads or alters and that no DbChanges step adds, with the one company row.
create table if not exists clie_forn (codice int not null primary key, ragione_sociale varchar(100), indirizzo varchar(100),
  cap varchar(10), localita varchar(100), provincia varchar(2), piva_cfiscale varchar(20), cfiscale varchar(20),
  persona_riferimento varchar(100), ritenuta int);
create table if not exists test_fatt (id int not null auto_increment primary key, serie varchar(5) not null default '',
  numero int, anno int, data date, cliente int, tipo_fattura int, ritenuta int, totale_imponibile decimal(15,5),
  totale_iva decimal(15,5), totale decimal(15,5), totale_ritenuta decimal(15,5), totaleRivalsa decimal(15,5),
  totale_da_pagare decimal(15,5));
create table if not exists righ_fatt (id int not null auto_increment primary key, id_padre int,
  totale_imponibile decimal(15,5), flag_ritenuta char(1));
create table if not exists test_fatt_acquisto (id int not null auto_increment primary key, serie varchar(5) not null default '',
  numero int, anno int, data date, fornitore int, serie_doc varchar(5) not null default '', numero_doc varchar(20),
  data_doc date, imponibile decimal(15,5), iva decimal(15,5));
create table if not exists righ_fatt_acquisto (id int not null auto_increment primary key, id_padre int,
  totale_imponibile decimal(15,5), totale_iva decimal(15,5), flag_ritenuta char(1));
create table if not exists righ_ddt (id int not null auto_increment primary key);
create table if not exists righ_ddt_acquisto (id int not null auto_increment primary key);
create table if not exists righ_ordi (id int not null auto_increment primary key);
create table if not exists righ_ordi_acquisto (id int not null auto_increment primary key);
create table if not exists scadenze (id int not null auto_increment primary key, id_doc int, documento_tipo char(2),
  data_scadenza date, importo decimal(15,5), pagata char(1));
create table if not exists scadenze_parziali (id int not null auto_increment primary key, id_scadenza int, data date,
  importo decimal(15,5));
create table if not exists codici_iva (codice varchar(5) not null primary key, descrizione varchar(100),
  descrizione_breve varchar(50), percentuale decimal(5,2));
create table if not exists dati_azienda (id int not null primary key, ragione_sociale varchar(100), indirizzo varchar(100),
  localita varchar(100), piva varchar(20), cfiscale varchar(20), sottrai_rivalsa char(1), totale_fattura_in_elenco char(1));
insert ignore into dati_azienda (id, ragione_sociale, indirizzo, localita, piva, cfiscale)
  values (1, 'Studio Esempio', 'Via Roma 1', 'Firenze', '01234567890', 'RSSMRA70A01D612X');
