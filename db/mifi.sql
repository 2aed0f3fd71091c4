-- mifi: platform tables (device is the single unsharded device table)
CREATE TABLE device (id INT AUTO_INCREMENT PRIMARY KEY, devid VARCHAR(64), orgid INT DEFAULT 1, devgrpid INT DEFAULT 0, appuid INT DEFAULT 0,
  iflimt INT DEFAULT 0, limtval INT DEFAULT 0, devstat INT DEFAULT 0, mode INT DEFAULT 2, iccid VARCHAR(32), gsim VARCHAR(32), esim VARCHAR(32),
  hardvers VARCHAR(32), cellid VARCHAR(255), celladdress VARCHAR(255), siminfo VARCHAR(64), lastcntm BIGINT DEFAULT 0, lastcn BIGINT DEFAULT 0,
  lastdata DOUBLE DEFAULT 0, reptm BIGINT DEFAULT 0, edata DOUBLE DEFAULT 0, used DOUBLE DEFAULT 0, usedday DOUBLE DEFAULT 0, usednight DOUBLE DEFAULT 0,
  KEY (devid));
CREATE TABLE organize (id INT AUTO_INCREMENT PRIMARY KEY, pids VARCHAR(255), type INT DEFAULT 0);
CREATE TABLE devcrond (id INT AUTO_INCREMENT PRIMARY KEY, devid VARCHAR(64), operate INT, assist VARCHAR(255), state INT DEFAULT 0, crttm BIGINT);
CREATE TABLE session (lastupdate BIGINT);
CREATE TABLE usersuit (id INT AUTO_INCREMENT PRIMARY KEY, devid VARCHAR(64), orgid INT DEFAULT 1, packid INT DEFAULT 0, effect BIGINT, invalid BIGINT,
  remain DOUBLE DEFAULT 0, limitval INT DEFAULT 0, flag INT DEFAULT 0, KEY (devid));
CREATE TABLE devstatus (id INT AUTO_INCREMENT PRIMARY KEY, devid VARCHAR(64), ssid VARCHAR(64), battery INT, sigint VARCHAR(32), ispid VARCHAR(32),
  apn VARCHAR(255), apnname VARCHAR(64), dns VARCHAR(128), cellid VARCHAR(255), wificount INT, wifipsw VARCHAR(64), speed VARCHAR(32),
  imei VARCHAR(32), ssid5g VARCHAR(64), wifipsw5g VARCHAR(64), updtm BIGINT, KEY (devid));
CREATE TABLE devonline (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, crttm BIGINT, devnum INT, onnum INT);
CREATE TABLE devactive (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, actnum INT, calcday INT, crttm BIGINT);
CREATE TABLE allorder (onum VARCHAR(64), appuid INT, orgid INT, packid INT, oprice INT DEFAULT 0, otype INT DEFAULT 0, ostat INT DEFAULT 0,
  ptype INT DEFAULT 0, devid VARCHAR(64), crttm BIGINT);
CREATE TABLE moneyday (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, moneys INT, calctm INT);
CREATE TABLE kas (id INT AUTO_INCREMENT PRIMARY KEY, app_key VARCHAR(128), app_screct VARCHAR(128), custnumber VARCHAR(64), simtype INT, isp INT);
CREATE TABLE appusericcid (id INT AUTO_INCREMENT PRIMARY KEY, uid INT, devid VARCHAR(64), iccid3 VARCHAR(32), state3 INT DEFAULT 0);
CREATE TABLE smd (sn VARCHAR(64), iccid VARCHAR(32), rmode INT);
CREATE TABLE simtask (id INT AUTO_INCREMENT PRIMARY KEY, iccid VARCHAR(32), accessNumber VARCHAR(32), devid VARCHAR(64), optask INT, kasid INT,
  state INT DEFAULT 0, resut INT, crttm BIGINT, updtm BIGINT);
CREATE TABLE appuser (id INT AUTO_INCREMENT PRIMARY KEY, phonenum VARCHAR(32), openid VARCHAR(64));
CREATE TABLE packageview (pkid INT, orgid INT, pkname VARCHAR(128), orginfo TEXT);
CREATE TABLE orgbenefit (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, orderid VARCHAR(64), devid VARCHAR(64), appuid INT, benefit INT,
  orgcost INT, tnlprice INT, ordertm BIGINT, crttm BIGINT);
CREATE TABLE orgday (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, daybf INT DEFAULT 0, crttm BIGINT);
CREATE TABLE orgmonth (id INT AUTO_INCREMENT PRIMARY KEY, orgid INT, monthbf INT DEFAULT 0, crttm BIGINT);
