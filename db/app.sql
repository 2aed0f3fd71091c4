-- app: station names split by the Fenci dictionaries
CREATE TABLE station (id INT AUTO_INCREMENT PRIMARY KEY, address VARCHAR(255), locname1 VARCHAR(64), locname2 VARCHAR(64));
