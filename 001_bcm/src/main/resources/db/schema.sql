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

-- investment change types (InvChangeTypeServiceHelper)
CREATE TABLE IF NOT EXISTS t_bcm_invchangetype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(255), fmodelid BIGINT, fchange VARCHAR(10), fisdefault CHAR(1), fmodifierid BIGINT, fmodifytime TIMESTAMP, fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bcm_invchangetype_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(255));

-- Upgrade steps (G1): the old-layout and new-layout tables their SQL reads and writes, columns used only.
-- t_bcm_structofent is declared by 002_bcm too: the ALTERs add the columns the upgrades use.
CREATE TABLE IF NOT EXISTS t_bcm_isngmodel (fid BIGINT, fusertype VARCHAR(255), fdatasource VARCHAR(255), fuserurl VARCHAR(255), ftdpdatacenterid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_tdp_datacenter (fid BIGINT, fnumber VARCHAR(255), fname VARCHAR(255), faddress VARCHAR(255), fdatasource VARCHAR(255), fapptype VARCHAR(255), fisspemodel VARCHAR(255), fstatus VARCHAR(255), fteststatus VARCHAR(255), fcreatorid BIGINT, fmodifierid BIGINT, fdescription VARCHAR(255), fappid VARCHAR(255), fpassword VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_bcm_model (fid BIGINT, fnumber VARCHAR(255), fshownumber VARCHAR(255), fname VARCHAR(255), fdescription VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fstatus VARCHAR(255), fenable VARCHAR(255), freporttype VARCHAR(255), fdatasource VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_model_l (fid BIGINT, fpkid VARCHAR(255), flocaleid VARCHAR(255), fname VARCHAR(255), fdescription VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_intelschedule (fid BIGINT, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_intelscheduleentry (fid BIGINT, fexecparamid BIGINT, fexecoperation VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_dspparamentity (fid BIGINT, fdatapushschemeid VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_dspparamentity_s (fid BIGINT, fsubpageconfig VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_bcm_docmodel (fid BIGINT, furl VARCHAR(255), fname VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodelid BIGINT, ftype VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bas_attachment (fid BIGINT, fnumber VARCHAR(255), fbilltype VARCHAR(255), finterid BIGINT, fcreatetime TIMESTAMP, fcreatemen BIGINT, fmodifytime TIMESTAMP, fmodifymen BIGINT, ffileid VARCHAR(255), fattachmentname VARCHAR(255), fextname VARCHAR(255), fattachmentsize VARCHAR(255), fattachmentpanel VARCHAR(255), faliasfilename VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_structofaccount (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_ratefieldsetting (fid BIGINT, fmodelid BIGINT, fsourcefield VARCHAR(255), faccountid BIGINT, fseq INT, fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bcm_invrelation (fid BIGINT, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_dynamicstockratio (fid BIGINT, fmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_invrelation_temp (fid BIGINT, fpkid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_dynstockratiotemp (fid BIGINT, fpkid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_invrlteffecttemp (fid BIGINT, fentryid BIGINT, fseq INT, ftemtype VARCHAR(255), ftempid BIGINT, fisexcept VARCHAR(255), fgroupid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_mergecontrol (fid BIGINT, fmodelid BIGINT, fscenarioid BIGINT, fyearid BIGINT, fperiodid BIGINT, forgnumber VARCHAR(255), fcurrencynumber VARCHAR(255), fcalculatestatus VARCHAR(255), fflowstatus VARCHAR(255), fmergestatus VARCHAR(255), fchkstatus VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bd_currency (fid BIGINT, fnumber VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_structofent (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255), fcurrencyid BIGINT, fstatus VARCHAR(255), fcopyfrom BIGINT);
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fnumber VARCHAR(255);
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fcurrencyid BIGINT;
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fstatus VARCHAR(255);
ALTER TABLE t_bcm_structofent ADD COLUMN IF NOT EXISTS fcopyfrom BIGINT;
CREATE TABLE IF NOT EXISTS t_bcm_structofcurrency (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255), fstatus VARCHAR(255), fcopyfrom BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_structofprocess (fid BIGINT, fmodelid BIGINT, fnumber VARCHAR(255), fstatus VARCHAR(255), fcopyfrom BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_chkreport (fid BIGINT, fmodel BIGINT, forg BIGINT, fsence BIGINT, fyear BIGINT, fperiod BIGINT, fcurrency BIGINT, fprocessld BIGINT, fchkresulttype VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_rptadjustdata (fid BIGINT, fmodelid BIGINT, fcheckentryid BIGINT, fadjustid BIGINT);
CREATE TABLE IF NOT EXISTS t_bcm_adjustlinkmapping (fid BIGINT, fmodelid BIGINT, flinkid BIGINT, felimid BIGINT, felimentry BIGINT, fbiztype VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bcm_datasource (fid BIGINT, fnumber VARCHAR(255), fname VARCHAR(255), fserveraddress VARCHAR(255), fport VARCHAR(255), fusername VARCHAR(255), fpassword VARCHAR(4000), fdiscription VARCHAR(255), fdataconnect VARCHAR(255), faccountid VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_epbs_datasource (fid BIGINT, fnumber VARCHAR(255), fname VARCHAR(255), fserveraddress VARCHAR(255), fport VARCHAR(255), fusername VARCHAR(255), fpassword VARCHAR(4000), fdataconnect VARCHAR(255), fdesc VARCHAR(255), faccountid VARCHAR(255), faccountnumber VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_epbs_datasource_l (fid BIGINT, fpkid VARCHAR(255), flocaleid VARCHAR(255), fname VARCHAR(255), fdesc VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_epbs_model (fid BIGINT, fnumber VARCHAR(255), fshownumber VARCHAR(255), fname VARCHAR(255), fdescription VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fstatus VARCHAR(255), fenable VARCHAR(255), fdatasource VARCHAR(255), fappnum VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_epbs_model_l (fid BIGINT, fpkid VARCHAR(255), flocaleid VARCHAR(255), fname VARCHAR(255), fdescription VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_epbs_param_set (fid BIGINT, fentryid BIGINT, fseq INT, fmodelid BIGINT, fparams VARCHAR(4000), fmodifierid BIGINT, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bcm_traceoplog (fid BIGINT, fusername VARCHAR(255), fopname VARCHAR(255), fopdesc VARCHAR(255), fopdate TIMESTAMP, ftraceid VARCHAR(255), fdetail VARCHAR(4000), funiqueid BIGINT);
CREATE TABLE IF NOT EXISTS t_epbs_traceoplog (fid BIGINT, fusername VARCHAR(255), fopname VARCHAR(255), fopdesc VARCHAR(255), fopdate TIMESTAMP, ftraceid VARCHAR(255), fdetail VARCHAR(4000), funiqueid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_roleperm (fid BIGINT, froleid BIGINT, fentitytypeid VARCHAR(255), fpermitemid VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_perm_userperm (fid BIGINT, fuserid BIGINT, forgid BIGINT, fentitytypeid VARCHAR(255), fpermitemid VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_di_mappingtrace (fexeid BIGINT, fyearnum VARCHAR(100), fperiodnum VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_di_midtable (org VARCHAR(100), fyear VARCHAR(100), fperiod VARCHAR(100), account VARCHAR(100), amount DECIMAL(23,10));
