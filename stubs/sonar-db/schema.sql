-- Stand-in for the Sonar database: the tables and columns that SonarDBClient uses, in the
-- database `cb-ci-muleconn` that the README's jenkins.json names. Load it with: mariadb -uroot < stubs/sonar-db/schema.sql
CREATE DATABASE IF NOT EXISTS `cb-ci-muleconn`;
USE `cb-ci-muleconn`;

CREATE TABLE IF NOT EXISTS users (
  id INT AUTO_INCREMENT PRIMARY KEY,
  login VARCHAR(255),
  name VARCHAR(200),
  email VARCHAR(100),
  created_at DATETIME,
  updated_at DATETIME,
  active BOOLEAN
);

CREATE TABLE IF NOT EXISTS projects (
  id INT AUTO_INCREMENT PRIMARY KEY,
  kee VARCHAR(400),
  name VARCHAR(256),
  qualifier VARCHAR(10)
);

-- the name index of the resources: position 0 holds the whole lower-cased name
CREATE TABLE IF NOT EXISTS resource_index (
  id INT AUTO_INCREMENT PRIMARY KEY,
  kee VARCHAR(400),
  position INT,
  name_size INT,
  resource_id INT,
  root_project_id INT,
  qualifier VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS user_roles (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT,
  resource_id INT,
  role VARCHAR(64)
);
