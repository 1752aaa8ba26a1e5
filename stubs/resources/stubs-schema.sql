-- Tables of the host platform stand-in itself.

-- Operation log written by LogServiceHelper.
create table if not exists t_log_app (
    fid bigint primary key,
    fuserid bigint,
    forgid bigint,
    fbizappid varchar(50),
    fbizobjid varchar(100),
    fopname varchar(255),
    fopdescription varchar(4000),
    foptime timestamp
);

-- Function permissions granted to users (PermissionServiceHelper.checkPermission).
create table if not exists t_perm_grant (
    fuserid bigint not null,
    forgid bigint not null,
    fentity varchar(80) not null,
    fpermitem varchar(40) not null
);

-- Data rules of users on entities, serialized filters (PermissionService.getDataRuleWithoutDim).
create table if not exists t_perm_datarule (
    fuserid bigint not null,
    fentity varchar(80) not null,
    frule varchar(10000) not null
);

-- Log of base-data control operations (BDCtrlLogHelper): one row per data and org.
create table if not exists t_bd_ctrllog (
    fid bigint primary key,
    fentity varchar(80),
    foperation varchar(40),
    fsource varchar(40),
    fdataid bigint,
    forgid bigint,
    fsuccess char(1),
    fmessage varchar(4000),
    foptime timestamp
);
