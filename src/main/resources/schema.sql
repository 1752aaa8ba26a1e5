-- Tables of the base-data control service, run once when the database is first opened.
-- Flags are '0'/'1', control strategies '1'..'7', bill status 'A'/'B'/'C'; ids are BIGINT, 0 for none.

-- Orgs, org views, org structure (the orgs of each view, their parents and control units), org functions.
create table if not exists t_org_org (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    fenable char(1) not null default '1',
    fisaccounting char(1) not null default '0',
    fisbizunit char(1) not null default '0'
);
create table if not exists t_org_viewschema (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    ftreetype varchar(80) not null default ''
);
create table if not exists t_org_structure (
    fid bigint primary key,
    fviewid bigint not null default 0,
    forgid bigint not null default 0,
    fparentid bigint not null default 0,
    fisctrlunit char(1) not null default '0',
    flongnumber varchar(255) not null default '',
    fenable char(1) not null default '1'
);
create table if not exists t_org_biz (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    ffieldname varchar(80) not null default '',
    fpropertyname varchar(80) not null default '',
    fenable char(1) not null default '1',
    fvisiable char(1) not null default '1'
);

-- Entity metadata (the id of an entity is its number) and what is configured per entity.
create table if not exists t_meta_entity (
    fid varchar(80) primary key,
    fnumber varchar(80) not null default '',
    fparentid varchar(80) not null default ''
);
create table if not exists t_bd_entityoporgview (
    fid bigint primary key,
    fbasedataid varchar(80) not null default '',
    foperation varchar(80) not null default '',
    forgproperty varchar(80)
);
create table if not exists t_bas_fulltextindex (
    fid bigint primary key,
    fentitynumber varchar(80) not null default '',
    ffieldname varchar(255)
);
create table if not exists t_bd_versioncfg (
    fid bigint primary key,
    fbasedataid varchar(80) not null default '',
    fenable char(1) not null default '1'
);

-- Base-data control configuration.
create table if not exists t_bd_bddefctrlstrtgy (
    fid bigint primary key,
    fbasedataid varchar(80) not null default '',
    fctrlviewid bigint not null default 0,
    fctrlstrategy char(1) not null default '',
    fplugin varchar(255)
);
create table if not exists t_bd_bdctrlstrtgy (
    fid bigint primary key,
    fbasedataid varchar(80) not null default '',
    forgid bigint not null default 0,
    fctrlstrategy char(1) not null default '',
    fcuid bigint not null default 0
);
create table if not exists t_bd_bdctrlstrtgyentry (
    fentryid bigint primary key,
    fid bigint not null default 0,
    fmanagestrategy char(1) not null default '1'
);
create table if not exists t_bd_basedataview (
    fid bigint primary key,
    fbasedataid varchar(80) not null default '',
    fctrlviewid bigint not null default 0
);

-- Exchange rates, work calendars and accounting systems.
create table if not exists t_bd_exrate (
    fid bigint primary key,
    fexctableid bigint not null default 0,
    forgcurid bigint not null default 0,
    fcurid bigint not null default 0,
    fexcval decimal(23, 10),
    findirectexrate decimal(23, 10),
    feffectdate timestamp,
    fenable char(1) not null default '1'
);
create table if not exists t_bd_workcalendar (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    fcreateorgid bigint not null default 0
);
create table if not exists t_bd_workcalendarentry (
    fentryid bigint primary key,
    fid bigint not null default 0,
    fworkdate timestamp,
    fdatetype varchar(10) not null default ''
);
create table if not exists t_bd_accountingsys_base (
    fid bigint primary key,
    fbaseacctorgid bigint not null default 0,
    fbasecurrencyid bigint not null default 0,
    fexratetableid bigint not null default 0
);
create table if not exists t_bd_accountingsys (
    fid bigint primary key,
    fnumber varchar(80) not null default ''
);
create table if not exists t_bd_accountingsysbizorg (
    fentryid bigint primary key,
    fid bigint not null default 0,
    fbizorgid bigint not null default 0,
    fbizacctorgid bigint not null default 0
);
create table if not exists t_bd_accountingsysview (
    fentryid bigint primary key,
    fid bigint not null default 0
);
create table if not exists t_bd_accountingsysviewsch (
    fid bigint primary key,
    fismainview char(1) not null default '0'
);

-- Controlled assistant data types.
create table if not exists t_bd_ctrlassistdatatype (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    fparentid bigint not null default 0,
    flongnumber varchar(255) not null default '',
    fcreateorgid bigint not null default 0,
    FCtrlViewID bigint not null default 0
);

-- Controlled base data, each with its use registration (UseReg), use range (_U), exclusions (Exc)
-- and reference status (_r3). fbitindex, fsourcedata and fsrcindex belong to the new control model;
-- individualization clears them on copies.
create table if not exists t_bd_material (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    fmasterid bigint not null default 0,
    fcreateorgid bigint not null default 0,
    forgid bigint not null default 0,
    fuseorgid bigint not null default 0,
    fctrlstrategy char(1) not null default '',
    fstatus char(1) not null default 'A',
    fenable char(1) not null default '1',
    fgroupid bigint not null default 0,
    fbitindex bigint not null default 0,
    fsourcedata bigint not null default 0,
    fsrcindex bigint not null default 0
);

create table if not exists t_bd_materialUseReg (
    fuseorgid bigint not null default 0,
    fdataid bigint not null default 0,
    fcreateorgid bigint not null default 0,
    fadminorgid bigint not null default 0,
    fctrlstrategy char(1) not null default '',
    fisassign char(1) not null default '0',
    fassignorgid bigint not null default 0,
    fmasterid bigint not null default 0
);
create table if not exists t_bd_material_U (
    fdataid bigint not null default 0,
    fuseorgid bigint not null default 0
);
create table if not exists t_bd_materialExc (
    fuseorgid bigint not null default 0,
    fdataid bigint not null default 0,
    fcreateorgid bigint not null default 0,
    fnewdataid bigint not null default 0
);
create table if not exists t_bd_material_r3 (
    fid bigint primary key,
    frefstatus char(1) not null default '0'
);

create table if not exists t_bd_materialgroup (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    fparentid bigint not null default 0,
    flongnumber varchar(255) not null default '',
    flevel int not null default 1,
    fisleaf char(1) not null default '1'
);

create table if not exists t_bd_ctrlassistdata (
    fid bigint primary key,
    fnumber varchar(80) not null default '',
    fname varchar(255) not null default '',
    fmasterid bigint not null default 0,
    fcreateorgid bigint not null default 0,
    forgid bigint not null default 0,
    fuseorgid bigint not null default 0,
    fctrlstrategy char(1) not null default '',
    fstatus char(1) not null default 'A',
    fenable char(1) not null default '1',
    fparentid bigint not null default 0,
    flevel int not null default 1,
    fisleaf char(1) not null default '1',
    flongnumber varchar(255) not null default '',
    fdatatypeid bigint not null default 0,
    fbitindex bigint not null default 0,
    fsourcedata bigint not null default 0,
    fsrcindex bigint not null default 0
);

create table if not exists t_bd_ctrlassistdataUseReg (
    fuseorgid bigint not null default 0,
    fdataid bigint not null default 0,
    fcreateorgid bigint not null default 0,
    fadminorgid bigint not null default 0,
    fctrlstrategy char(1) not null default '',
    fisassign char(1) not null default '0',
    fassignorgid bigint not null default 0,
    fmasterid bigint not null default 0
);
create table if not exists t_bd_ctrlassistdata_U (
    fdataid bigint not null default 0,
    fuseorgid bigint not null default 0
);
create table if not exists t_bd_ctrlassistdataExc (
    fuseorgid bigint not null default 0,
    fdataid bigint not null default 0,
    fcreateorgid bigint not null default 0,
    fnewdataid bigint not null default 0
);
create table if not exists t_bd_ctrlassistdata_r3 (
    fid bigint primary key,
    frefstatus char(1) not null default '0'
);

-- The entities shipped here, as entity metadata.
merge into t_meta_entity(fid, fnumber) key(fid) values ('bd_material', 'bd_material');
merge into t_meta_entity(fid, fnumber) key(fid) values ('bd_ctrlassistdata', 'bd_ctrlassistdata');
