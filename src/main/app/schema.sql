-- JUNO and WFM database (PostgreSQL). Loaded by run.sh into a new database, and by the tests into juno_test.
-- Every table has the ROWID column that the framework uses as the identity of a row.

-- Users and groups (IS_GROUP=1); PASSWORD is the hex SHA-256 of the password.
CREATE TABLE ACL (
  ROWID SERIAL PRIMARY KEY,
  NAME VARCHAR(30) NOT NULL UNIQUE,
  IS_GROUP INTEGER DEFAULT 0,
  DESCRIPTION VARCHAR(80),
  PASSWORD VARCHAR(64)
);

-- Access rights: the user NAME holds every right that starts with ACM_RIGHT ('*' holds all).
CREATE TABLE ACM (
  ROWID SERIAL PRIMARY KEY,
  NAME VARCHAR(30) NOT NULL,
  ACM_RIGHT VARCHAR(60) NOT NULL
);

-- Database parameters read by cApplet.getDBParamText / getDBParamDouble.
CREATE TABLE DBPARAM (
  ROWID SERIAL PRIMARY KEY,
  NAME VARCHAR(80) NOT NULL UNIQUE,
  VAL VARCHAR(2000)
);

INSERT INTO ACL (NAME, IS_GROUP, DESCRIPTION, PASSWORD) VALUES ('admin', 0, 'Správce', encode(sha256('admin'::bytea), 'hex'));
INSERT INTO ACM (NAME, ACM_RIGHT) VALUES ('admin', '*');
