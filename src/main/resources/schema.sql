-- Back end's database: domains, who administers or uses them, the module catalogue and each domain's services.
CREATE DATABASE IF NOT EXISTS domini;
USE domini;
CREATE TABLE IF NOT EXISTS domain (nome VARCHAR(255) PRIMARY KEY, stato INT NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS amministra (utente VARCHAR(255), dominio VARCHAR(255), PRIMARY KEY (utente, dominio));
CREATE TABLE IF NOT EXISTS usa (utente VARCHAR(255), dominio VARCHAR(255), PRIMARY KEY (utente, dominio));
CREATE TABLE IF NOT EXISTS modulo (nome VARCHAR(255), host VARCHAR(255), uri VARCHAR(255), PRIMARY KEY (nome, host));
CREATE TABLE IF NOT EXISTS servizio (dominio VARCHAR(255), nome VARCHAR(255), host VARCHAR(255), PRIMARY KEY (dominio, nome, host));
