-- Tables of the base-data control service, run once when the database is first opened.

-- Org structure: the orgs of each org view, their parents and control units.
create table if not exists t_org_structure (
    fid bigint primary key,
    fviewid bigint not null default 0,
    forgid bigint not null default 0,
    fparentid bigint not null default 0,
    fisctrlunit char(1) not null default '0',
    flongnumber varchar(255) not null default '',
    fenable char(1) not null default '1'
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
