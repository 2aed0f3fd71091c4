-- mifidevice: device0 (setup.sh makes device1..device31 LIKE device0; the table is ProjectTools.getTableNameBySN)
CREATE TABLE device0 (id INT AUTO_INCREMENT PRIMARY KEY, devid VARCHAR(64), orgid INT DEFAULT 1, devgrpid INT DEFAULT 0, appuid INT DEFAULT 0,
  iflimt INT DEFAULT 0, limtval INT DEFAULT 0, devstat INT DEFAULT 0, mode INT DEFAULT 2, iccid VARCHAR(32), gsim VARCHAR(32), esim VARCHAR(32),
  hardvers VARCHAR(32), cellid VARCHAR(255), celladdress VARCHAR(255), siminfo VARCHAR(64), lastcntm BIGINT DEFAULT 0, lastcn BIGINT DEFAULT 0,
  lastdata DOUBLE DEFAULT 0, reptm BIGINT DEFAULT 0, edata DOUBLE DEFAULT 0, used DOUBLE DEFAULT 0, usedday DOUBLE DEFAULT 0, usednight DOUBLE DEFAULT 0,
  KEY (devid));
