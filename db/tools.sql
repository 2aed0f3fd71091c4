-- tools: cell stations looked up by Celladr / MiFiCelladdress, risk flags set by Risk
CREATE TABLE station (id INT AUTO_INCREMENT PRIMARY KEY, mccmnc VARCHAR(8), lac VARCHAR(16), cell VARCHAR(16), lng VARCHAR(32), lat VARCHAR(32),
  address VARCHAR(255), remk VARCHAR(512), isrisk INT DEFAULT 0, isrisk1 INT DEFAULT 0, isrisk2 INT DEFAULT 0, isrisk3 INT DEFAULT 0);
