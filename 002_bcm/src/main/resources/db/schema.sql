-- Tables of 002_bcm's jobs, in their plainest form: the columns the code uses; text
-- columns default to a blank (' '), as in the host.
CREATE TABLE IF NOT EXISTS t_bcm_structofent (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bcm_entitybizrecord (
    fid BIGINT,
    fseq INT,
    fentityid BIGINT,
    fchangetype VARCHAR(50) DEFAULT ' ',
    feffdate TIMESTAMP,
    fexpdate TIMESTAMP
);
