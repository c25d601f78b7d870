-- Tables of 001_bcm's jobs, in their plainest form: the columns the code uses.
CREATE TABLE IF NOT EXISTS t_bcm_datacollectlog (
    fcollecttime TIMESTAMP,
    flogtype CHAR(1)
);
CREATE TABLE IF NOT EXISTS t_bcm_taskcreate_dis (
    fgroupid VARCHAR(36)
);
CREATE TABLE IF NOT EXISTS t_bcm_structoficentity (
    fid BIGINT,
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bcm_structoficentity_l (
    fid BIGINT
);
CREATE TABLE IF NOT EXISTS t_epbs_preset_param_entryentity (
    fentryid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bcm_mergeprogress (
  fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), ffailedlog VARCHAR(2000), fbizrulelog VARCHAR(2000)
);
