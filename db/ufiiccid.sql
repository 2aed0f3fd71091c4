-- ufiiccid: iccid0 (setup.sh makes iccid1..iccid31 LIKE iccid0; the table is ProjectTools.getTableNameByIccid), card data
CREATE TABLE iccid0 (id INT AUTO_INCREMENT PRIMARY KEY, iccid VARCHAR(32), orgid INT DEFAULT 1, devid VARCHAR(64), kasid INT DEFAULT 0,
  access_number VARCHAR(32), tdnet DOUBLE DEFAULT 0, tddate INT DEFAULT 0, tnet DOUBLE DEFAULT 0, sysused DOUBLE DEFAULT 0, ispused BIGINT DEFAULT 0,
  lastupd BIGINT DEFAULT 0, KEY (iccid));
CREATE TABLE iccidtemp (iccid VARCHAR(32), access_number VARCHAR(32), kasid INT DEFAULT 0, flowAmount DOUBLE, realstate VARCHAR(32), cardstate VARCHAR(32), KEY (iccid));
CREATE TABLE simflowday (id INT AUTO_INCREMENT PRIMARY KEY, iccid VARCHAR(32), kasid INT DEFAULT 0, useds DOUBLE DEFAULT 0, calctm INT, orgid INT);
CREATE TABLE simtask (id INT AUTO_INCREMENT PRIMARY KEY, iccid VARCHAR(32), accessNumber VARCHAR(32), devid VARCHAR(64), optask INT, kasid INT,
  state INT DEFAULT 0, resut INT, crttm BIGINT, updtm BIGINT);
