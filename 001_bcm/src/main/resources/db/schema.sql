-- Tables of 001_bcm's jobs, in their plainest form: the columns the code uses. As in the host, a text
-- column defaults to a blank (' ') and a checkbox (fis...) to '0'. A table commented with an entity name holds
-- that entity's rows (the stand-in's kd.bos.orm.impl.EntityTables); a column comment names the property
-- a column holds where it is not f + property (or f + reference + id).
CREATE TABLE IF NOT EXISTS t_bcm_datacollectlog (
    fcollecttime TIMESTAMP,
    flogtype CHAR(1) DEFAULT ' '
);
CREATE TABLE IF NOT EXISTS t_bcm_taskcreate_dis (
    fgroupid VARCHAR(36) DEFAULT ' '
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
  fid BIGINT PRIMARY KEY, fstatus VARCHAR(10) DEFAULT ' ', ffailedlog VARCHAR(2000) DEFAULT ' ', fbizrulelog VARCHAR(2000) DEFAULT ' '
);

-- investment change types (InvChangeTypeServiceHelper)
CREATE TABLE IF NOT EXISTS t_bcm_invchangetype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fmodelid BIGINT, fchange VARCHAR(10) DEFAULT ' ', fisdefault CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1', fmodifierid BIGINT, fmodifytime TIMESTAMP, fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bcm_invchangetype_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');

-- Upgrade steps (G1): the old-layout and new-layout tables their SQL reads and writes, columns used only.
-- t_bcm_structofent is declared by 002_bcm too: the ALTERs add the columns the upgrades use.
CREATE TABLE IF NOT EXISTS t_bcm_isngmodel (fid BIGINT, fusertype VARCHAR(255) DEFAULT ' ', fdatasource VARCHAR(255) DEFAULT ' ', fuserurl VARCHAR(255) DEFAULT ' ', ftdpdatacenterid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_tdp_datacenter (fid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', faddress VARCHAR(255) DEFAULT ' ', fdatasource VARCHAR(255) DEFAULT ' ', fapptype VARCHAR(255) DEFAULT ' ', fisspemodel VARCHAR(255) DEFAULT '0', fstatus VARCHAR(255) DEFAULT ' ', fteststatus VARCHAR(255) DEFAULT ' ', fcreatorid BIGINT, fmodifierid BIGINT, fdescription VARCHAR(255) DEFAULT ' ', fappid VARCHAR(255) DEFAULT ' ', fpassword VARCHAR(4000) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_model (fid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fshownumber VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(255) DEFAULT ' ', fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fstatus VARCHAR(255) DEFAULT ' ', fenable VARCHAR(255) DEFAULT ' ', freporttype VARCHAR(255) DEFAULT ' ', fdatasource VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_model_l (fid BIGINT, fpkid VARCHAR(255) DEFAULT ' ', flocaleid VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_intelschedule (fid BIGINT, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_intelscheduleentry (fid BIGINT, fexecparamid BIGINT, fexecoperation VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_dspparamentity (fid BIGINT, fdatapushschemeid VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_dspparamentity_s (fid BIGINT, fsubpageconfig VARCHAR(4000) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_docmodel (fid BIGINT, furl VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodelid BIGINT, ftype VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bas_attachment (fid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fbilltype VARCHAR(255) DEFAULT ' ', finterid BIGINT, fcreatetime TIMESTAMP, fcreatemen BIGINT, fmodifytime TIMESTAMP, fmodifymen BIGINT, ffileid VARCHAR(255) DEFAULT ' ', fattachmentname VARCHAR(255) DEFAULT ' ', fextname VARCHAR(255) DEFAULT ' ', fattachmentsize VARCHAR(255) DEFAULT ' ', fattachmentpanel VARCHAR(255) DEFAULT ' ', faliasfilename VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_structofaccount (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_ratefieldsetting (fid BIGINT, fmodelid BIGINT, fsourcefield VARCHAR(255) DEFAULT ' ', faccountid BIGINT, fseq INT, fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bcm_invrelation (fid BIGINT, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_dynamicstockratio (fid BIGINT, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_invrelation_temp (fid BIGINT, fpkid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_dynstockratiotemp (fid BIGINT, fpkid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_invrlteffecttemp (fid BIGINT, fentryid BIGINT, fseq INT, ftemtype VARCHAR(255) DEFAULT ' ', ftempid BIGINT, fisexcept VARCHAR(255) DEFAULT '0', fgroupid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_mergecontrol (fid BIGINT, fmodelid BIGINT, fscenarioid BIGINT, fyearid BIGINT, fperiodid BIGINT, forgnumber VARCHAR(255) DEFAULT ' ', fcurrencynumber VARCHAR(255) DEFAULT ' ', fcalculatestatus VARCHAR(255) DEFAULT ' ', fflowstatus VARCHAR(255) DEFAULT ' ', fmergestatus VARCHAR(255) DEFAULT ' ', fchkstatus VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bd_currency (fid BIGINT, fnumber VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_structofent (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fcurrencyid BIGINT, fstatus VARCHAR(255) DEFAULT ' ', fcopyfrom BIGINT);
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fnumber VARCHAR(255) DEFAULT ' ';
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fcurrencyid BIGINT;
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fstatus VARCHAR(255) DEFAULT ' ';
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fcopyfrom BIGINT;
CREATE TABLE IF NOT EXISTS t_bcm_structofcurrency (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fstatus VARCHAR(255) DEFAULT ' ', fcopyfrom BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_structofprocess (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fstatus VARCHAR(255) DEFAULT ' ', fcopyfrom BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_chkreport (fid BIGINT, fmodel BIGINT, forg BIGINT, fsence BIGINT, fyear BIGINT, fperiod BIGINT, fcurrency BIGINT, fprocessld BIGINT, fchkresulttype VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_rptadjustdata (fid BIGINT, fmodelid BIGINT, fcheckentryid BIGINT, fadjustid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_adjustlinkmapping (fid BIGINT, fmodelid BIGINT, flinkid BIGINT, felimid BIGINT, felimentry BIGINT, fbiztype VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_datasource (fid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fserveraddress VARCHAR(255) DEFAULT ' ', fport VARCHAR(255) DEFAULT ' ', fusername VARCHAR(255) DEFAULT ' ', fpassword VARCHAR(4000) DEFAULT ' ', fdiscription VARCHAR(255) DEFAULT ' ', fdataconnect VARCHAR(255) DEFAULT ' ', faccountid VARCHAR(255) DEFAULT ' ', fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_epbs_datasource (fid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fserveraddress VARCHAR(255) DEFAULT ' ', fport VARCHAR(255) DEFAULT ' ', fusername VARCHAR(255) DEFAULT ' ', fpassword VARCHAR(4000) DEFAULT ' ', fdataconnect VARCHAR(255) DEFAULT ' ', fdesc VARCHAR(255) DEFAULT ' ', faccountid VARCHAR(255) DEFAULT ' ', faccountnumber VARCHAR(255) DEFAULT ' ', fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_epbs_datasource_l (fid BIGINT, fpkid VARCHAR(255) DEFAULT ' ', flocaleid VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdesc VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_epbs_model (fid BIGINT, fnumber VARCHAR(255) DEFAULT ' ', fshownumber VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(255) DEFAULT ' ', fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fstatus VARCHAR(255) DEFAULT ' ', fenable VARCHAR(255) DEFAULT ' ', fdatasource VARCHAR(255) DEFAULT ' ', fappnum VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_epbs_model_l (fid BIGINT, fpkid VARCHAR(255) DEFAULT ' ', flocaleid VARCHAR(255) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fdescription VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_epbs_param_set (fid BIGINT, fentryid BIGINT, fseq INT, fmodelid BIGINT, fparams VARCHAR(4000) DEFAULT ' ', fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bcm_traceoplog (fid BIGINT, fusername VARCHAR(255) DEFAULT ' ', fopname VARCHAR(255) DEFAULT ' ', fopdesc VARCHAR(255) DEFAULT ' ', fopdate TIMESTAMP, ftraceid VARCHAR(255) DEFAULT ' ', fdetail VARCHAR(4000) DEFAULT ' ', funiqueid BIGINT);
CREATE TABLE IF NOT EXISTS t_epbs_traceoplog (fid BIGINT, fusername VARCHAR(255) DEFAULT ' ', fopname VARCHAR(255) DEFAULT ' ', fopdesc VARCHAR(255) DEFAULT ' ', fopdate TIMESTAMP, ftraceid VARCHAR(255) DEFAULT ' ', fdetail VARCHAR(4000) DEFAULT ' ', funiqueid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_roleperm (fid BIGINT, froleid BIGINT, fentitytypeid VARCHAR(255) DEFAULT ' ', fpermitemid VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_perm_userperm (fid BIGINT, fuserid BIGINT, forgid BIGINT, fentitytypeid VARCHAR(255) DEFAULT ' ', fpermitemid VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_di_mappingtrace (fexeid BIGINT, fyearnum VARCHAR(100) DEFAULT ' ', fperiodnum VARCHAR(100) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_di_midtable (org VARCHAR(100) DEFAULT ' ', fyear VARCHAR(100) DEFAULT ' ', fperiod VARCHAR(100) DEFAULT ' ', account VARCHAR(100) DEFAULT ' ', amount DECIMAL(23,10));

-- Extension data of a model (ExtConvertServiceHelper.clearTargetData), common and business groups.
CREATE TABLE IF NOT EXISTS t_bcm_extenddata (fid BIGINT PRIMARY KEY, fmodelnumber VARCHAR(255) DEFAULT ' ', fextendsgroup VARCHAR(255) DEFAULT ' ', fdatamodel VARCHAR(255) DEFAULT ' ', forg VARCHAR(255) DEFAULT ' ', fscene VARCHAR(255) DEFAULT ' ', fyear VARCHAR(255) DEFAULT ' ', fperiod VARCHAR(255) DEFAULT ' ', fprocess VARCHAR(255) DEFAULT ' ', fcurrency VARCHAR(255) DEFAULT ' ');
CREATE TABLE IF NOT EXISTS t_bcm_extenddata_bus (fid BIGINT PRIMARY KEY, fmodelnumber VARCHAR(255) DEFAULT ' ', fextendsgroup VARCHAR(255) DEFAULT ' ', fdatamodel VARCHAR(255) DEFAULT ' ', forg VARCHAR(255) DEFAULT ' ', fscene VARCHAR(255) DEFAULT ' ', fyear VARCHAR(255) DEFAULT ' ', fperiod VARCHAR(255) DEFAULT ' ', fprocess VARCHAR(255) DEFAULT ' ', fcurrency VARCHAR(255) DEFAULT ' ');
COMMENT ON COLUMN t_bcm_extenddata.fscene IS 'scenario';
COMMENT ON COLUMN t_bcm_extenddata_bus.fscene IS 'scenario';

-- The entities whose rows these tables hold.
COMMENT ON TABLE t_bcm_mergeprogress IS 'bcm_mergeprogressentity';
COMMENT ON TABLE t_bcm_invchangetype IS 'bcm_invchangetype';
COMMENT ON TABLE t_bcm_mergecontrol IS 'bcm_mergecontrolstatus';
COMMENT ON TABLE t_bcm_rptadjustdata IS 'bcm_rptadjustdata';
COMMENT ON TABLE t_bcm_extenddata IS 'bcm_extenddata';
COMMENT ON TABLE t_bcm_extenddata_bus IS 'bcm_extenddata_bus';
