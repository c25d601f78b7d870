-- Tables of 002_bcm's jobs, in their plainest form: the columns the code uses.
CREATE TABLE IF NOT EXISTS t_bcm_structofent (
    fid BIGINT PRIMARY KEY,
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bcm_entitybizrecord (
    fid BIGINT,
    fseq INT,
    fentityid BIGINT,
    fchangetype VARCHAR(50),
    feffdate TIMESTAMP,
    fexpdate TIMESTAMP
);
