-- statistics: daily and monthly flow totals (calctm yyyyMMdd in day tables, yyyyMM in month tables)
CREATE TABLE devflowdaysip (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, devid VARCHAR(64), grpid INT, sip VARCHAR(16), used DOUBLE DEFAULT 0, calctm INT, KEY (devid));
CREATE TABLE devday (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, devid VARCHAR(64), grpid INT, sip VARCHAR(16), used DOUBLE DEFAULT 0, calctm INT, KEY (devid));
CREATE TABLE devnight (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, devid VARCHAR(64), grpid INT, sip VARCHAR(16), used DOUBLE DEFAULT 0, calctm INT, KEY (devid));
CREATE TABLE devflowmonth (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, devid VARCHAR(64), grpid INT, usedchina DOUBLE DEFAULT 0, calctm INT, KEY (devid));
CREATE TABLE devmonthday (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, devid VARCHAR(64), grpid INT, usedchina DOUBLE DEFAULT 0, calctm INT, KEY (devid));
CREATE TABLE devmonthnigth (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, devid VARCHAR(64), grpid INT, usedchina DOUBLE DEFAULT 0, calctm INT, KEY (devid));
CREATE TABLE simflowday (id INT AUTO_INCREMENT PRIMARY KEY, iccid VARCHAR(32), scgrpid INT, usedarea DOUBLE DEFAULT 0, usedchina DOUBLE DEFAULT 0, calctm INT, orgid INT);
