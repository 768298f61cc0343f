/*
 * Declares every PostgreSQL setting as a static property with its key and default. Some properties
 * override validation or mandatory status with anonymous subclasses. getKeys gathers all fifteen
 * into one set so callers can process them together.
 */
package com.thoughtworks.go.postgresql.configuration;

import com.thoughtworks.go.postgresql.backup.BackupFormat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigurationKey {
    /**
     * HOST and USER have empty defaults and are flagged mandatory, so they must be supplied.
     */
    static final StringConfigurationProperty HOST = new StringConfigurationProperty("db.host", "") {
        @Override
        protected boolean isMandatory() {
            return true;
        }
    };
    static final StringConfigurationProperty PORT = new StringConfigurationProperty("db.port", "5432");
    static final StringConfigurationProperty NAME = new StringConfigurationProperty("db.name", "cruise");
    static final StringConfigurationProperty USER = new StringConfigurationProperty("db.user", "") {
        @Override
        protected boolean isMandatory() {
            return true;
        }
    };

    /**
     * Validation is overridden to accept any value, including an empty password.
     */
    static final StringConfigurationProperty PASSWORD = new StringConfigurationProperty("db.password", "") {
        @Override
        protected boolean isValid(Object value) {
            return true;
        }
    };

    static final BackupFormatConfigurationProperty BACKUP_FORMAT = new BackupFormatConfigurationProperty("db.backup.format", BackupFormat.custom);
    /**
     * Both pool limits default to 32. The integer check rejects zero.
     */
    static final IntegerConfigurationProperty MAX_IDLE = new IntegerConfigurationProperty("db.maxIdle", 32);
    static final IntegerConfigurationProperty MAX_ACTIVE = new IntegerConfigurationProperty("db.maxActive", 32);
    static final BooleanConfigurationProperty PASSWORD_ENCRYPTED = new BooleanConfigurationProperty("db.passwordEncrypted", false);
    /**
     * Unlike the plain Boolean check, any value is accepted here.
     */
    static final BooleanConfigurationProperty USE_SSL = new BooleanConfigurationProperty("db.ssl", false) {
        @Override
        protected boolean isValid(Object value) {
            return true;
        }
    };
    /**
     * The value must be one of the six libpq SSL modes, matched case-sensitively by List.contains,
     * so "Require" fails.
     */
    static final StringConfigurationProperty SSL_MODE = new StringConfigurationProperty("db.ssl.mode", "verify-full") {
        String[] values = new String[]{"disable", "allow", "prefer", "require", "verify-ca", "verify-full"};

        @Override
        protected boolean isValid(Object value) {
            return Arrays.asList(values).contains(value);
        }
    };
    /**
     * Default file names for the SSL root certificate, client certificate and keys.
     */
    static final StringConfigurationProperty ROOT_CERT = new StringConfigurationProperty("db.root.cert", "root.pem");
    static final StringConfigurationProperty CLIENT_CERT = new StringConfigurationProperty("db.client.cert", "client.crt");
    static final StringConfigurationProperty CLIENT_PKCS8_KEY = new StringConfigurationProperty("db.client.pkcs8.key", "client_pkcs8.key");
    static final StringConfigurationProperty CLIENT_KEY = new StringConfigurationProperty("db.client.key", "client.key");

    /**
     * Returns a new HashSet on each call, so listing order is not kept.
     */
    public static Set<ConfigurationProperty> getKeys() {
        List<ConfigurationProperty> keys = Arrays.asList(new ConfigurationProperty[]{
                HOST,
                PORT,
                NAME,
                USER,
                PASSWORD,
                BACKUP_FORMAT,
                MAX_IDLE,
                MAX_ACTIVE,
                PASSWORD_ENCRYPTED,
                USE_SSL,
                SSL_MODE,
                ROOT_CERT,
                CLIENT_CERT,
                CLIENT_KEY,
                CLIENT_PKCS8_KEY
        });
        return new HashSet<ConfigurationProperty>(keys);
    }
}
