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
