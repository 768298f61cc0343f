/*
 * Builds the PostgreSQL connection settings once, when the object is constructed, and serves typed
 * reads from that fixed Properties snapshot. Each key starts from its default, which is then
 * overridden either by JVM-level values or by postgresqldb.properties in the config directory.
 * loadConfiguration tries the JVM values first and reads the file only when they leave a mandatory
 * key invalid. If neither source yields a valid set, it throws. The getters leave parsing to
 * ConfigurationKey, resolve certificate and key names against the config directory, and decrypt
 * the password through GoCipher when the encrypted flag is set.
 */
package com.thoughtworks.go.postgresql.configuration;

import com.thoughtworks.go.postgresql.backup.BackupFormat;
import com.thoughtworks.go.security.CipherProvider;
import com.thoughtworks.go.security.GoCipher;
import com.thoughtworks.go.util.SystemEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PostgresqlConfiguration {
    static final String POSTGRESQL_DATABASE_CONFIGURATION_FILE = "postgresqldb.properties";

    private final SystemEnvironment systemEnvironment;
    private final GoCipher goCipher;
    private final Properties properties;

    public PostgresqlConfiguration(SystemEnvironment systemEnvironment) {
        this(systemEnvironment, new GoCipher(new CipherProvider(systemEnvironment)));
    }

    public PostgresqlConfiguration(SystemEnvironment systemEnvironment, GoCipher goCipher) {
        this.systemEnvironment = systemEnvironment;
        this.goCipher = goCipher;
        // Loading runs inside the constructor, so construction itself throws when the default
        // database provider is active or when no source gives a complete configuration.
        this.properties = loadConfiguration();
    }

    public Properties loadConfiguration() {
        if (systemEnvironment.isDefaultDbProvider()) {
            throw new RuntimeException("Default database in use. Should not load a different database configuration.");
        }

        // The JVM pass and the file pass each start from fresh defaults, so the two sources never
        // mix. If the JVM sets one mandatory key but leaves another invalid, the file pass below
        // ignores every JVM value. If the JVM values are valid on their own, the file is never
        // read or required.
        Properties loadedFromJVMProperties = overrideFromJVMProperties(loadDefaults());
        if (isValid(loadedFromJVMProperties)) {
            return loadedFromJVMProperties;
        }

        Properties fromConfigurationFile = loadFromConfigurationFile(systemEnvironment.getConfigDir());
        Properties loadedProperties = overrideFromConfigurationFile(loadDefaults(), fromConfigurationFile);
        if (isValid(loadedProperties)) {
            return loadedProperties;
        }

        throw new RuntimeException("Incomplete configuration detected. Please verify the correctness of the configuration.");
    }

    private Properties overrideFromConfigurationFile(Properties defaultProperties, Properties loadedFromConfigurationFile) {
        for (Map.Entry<Object, Object> entry : loadedFromConfigurationFile.entrySet()) {
            Object key = entry.getKey();
            // Only keys seeded by loadDefaults are overridden, and any other key in the file is
            // dropped, so a misspelt key leaves the default in place without any error.
            if (null == defaultProperties.get(key)) {
                continue;
            }
            defaultProperties.remove(key);
            defaultProperties.put(key, entry.getValue());
        }
        return defaultProperties;
    }

    private Properties loadFromConfigurationFile(String configDir) {
        // A missing file fails here with its absolute path, before the try block, so the
        // IOException message below covers only open or parse failures of a file that exists.
        final File configurationFile = getConfigurationFile(configDir, POSTGRESQL_DATABASE_CONFIGURATION_FILE);
        FileInputStream is = null;
        Properties loadedPropertiesFromFile = null;
        try {
            is = getStream(configurationFile);
            loadedPropertiesFromFile = loadFromStream(is);
        } catch (IOException e) {
            throw new RuntimeException(String.format("Failed to load configuration from file \"%s\". Please verify the presence of this file and the validity of the contents.", POSTGRESQL_DATABASE_CONFIGURATION_FILE));
        } finally {
            // closeQuietly accepts the null stream left behind when opening the file failed.
            IOUtils.closeQuietly(is);
        }
        return loadedPropertiesFromFile;
    }

    /**
     * getStream and loadFromStream are package-private and non-final, so a subclass in the same
     * package can substitute the file source.
     */
    FileInputStream getStream(File configurationFile) throws FileNotFoundException {
        return new FileInputStream(configurationFile);
    }

    File getConfigurationFile(String configDir, String fileName) {
        final File configurationFile = new File(configDir, fileName);

        if (!configurationFile.exists()) {
            throw new RuntimeException(String.format("File \"%s\" is not present", configurationFile.getAbsolutePath()));
        }
        return configurationFile;
    }

    Properties loadFromStream(FileInputStream is) throws IOException {
        Properties loadedPropertiesFromFile = new Properties();
        loadedPropertiesFromFile.load(is);
        return loadedPropertiesFromFile;
    }

    private boolean isValid(Properties properties) {
        for (ConfigurationProperty configurationProperty : ConfigurationKey.getKeys()) {
            // Only mandatory keys are checked, so an optional key with an invalid value still lets
            // the set pass.
            if (configurationProperty.isMandatory() && !configurationProperty.isValid(properties.get(configurationProperty.getPropertyKey()))) {
                return false;
            }
        }
        return true;
    }

    private Properties overrideFromJVMProperties(Properties defaultProperties) {
        for (ConfigurationProperty configurationProperty : ConfigurationKey.getKeys()) {
            // A null JVM value means the key was not supplied, so its default stays.
            String property = configurationProperty.getJVMValue(systemEnvironment);
            if (null != property) {
                defaultProperties.remove(configurationProperty.getPropertyKey());
                defaultProperties.put(configurationProperty.getPropertyKey(), property);
            }
        }
        return defaultProperties;
    }

    private Properties loadDefaults() {
        Properties defaultProperties = new Properties();
        for (ConfigurationProperty configurationProperty : ConfigurationKey.getKeys()) {
            defaultProperties.put(configurationProperty.getPropertyKey(), configurationProperty.getDefaultValue());
        }
        return defaultProperties;
    }

    public String getHost() {
        return ConfigurationKey.HOST.getValue(properties);
    }

    public String getPort() {
        return ConfigurationKey.PORT.getValue(properties);
    }

    public String getName() {
        return ConfigurationKey.NAME.getValue(properties);
    }

    public String getUser() {
        return ConfigurationKey.USER.getValue(properties);
    }

    public String getSslConfig() {
        // When SSL is on, the result is a semicolon-terminated fragment of the form
        // ssl=true;sslmode=...;sslrootcert=...;sslcert=...;sslkey=...; where every path is
        // absolute. When SSL is off, it is the empty string.
        return useSsl() ?
                String.format("ssl=true;sslmode=%s;sslrootcert=%s;sslcert=%s;sslkey=%s;", sslMode(), rootCert(), clientCert(), clientPkcs8Key())
                :
                "";
    }

    public Boolean useSsl() {
        return ConfigurationKey.USE_SSL.getValue(properties);
    }

    public String sslMode() {
        return ConfigurationKey.SSL_MODE.getValue(properties);
    }

    public String rootCert() {
        // The configured value is a file name resolved against the config directory, so a value of
        // root.crt with config directory /etc/go gives /etc/go/root.crt.
        return new File(systemEnvironment.configDir(), ConfigurationKey.ROOT_CERT.getValue(properties)).getAbsolutePath();
    }

    public String clientCert() {
        return new File(systemEnvironment.configDir(), ConfigurationKey.CLIENT_CERT.getValue(properties)).getAbsolutePath();
    }

    public String clientPkcs8Key() {
        return new File(systemEnvironment.configDir(), ConfigurationKey.CLIENT_PKCS8_KEY.getValue(properties)).getAbsolutePath();
    }

    /**
     * Resolved the same way as clientPkcs8Key but from the CLIENT_KEY entry. getSslConfig uses the
     * PKCS8 key, not this one.
     */
    public String getClientKey() {
        return new File(systemEnvironment.configDir(), ConfigurationKey.CLIENT_KEY.getValue(properties)).getAbsolutePath();
    }

    public String getPassword() {
        String password = ConfigurationKey.PASSWORD.getValue(properties);
        Boolean isEncrypted = ConfigurationKey.PASSWORD_ENCRYPTED.getValue(properties);
        // The flag is read as a Boolean and unboxed here, and a plain-text password is returned
        // untouched.
        if (!isEncrypted)
            return password;

        try {
            return goCipher.decrypt(password);
        } catch (Exception e) {
            // The message names the flag's property key and its value but never the password
            // itself.
            String message = String.format("Failed to decrypt password field. %s is set to %s. Please verify the correct encryption is used while encrypting password.", ConfigurationKey.PASSWORD_ENCRYPTED.getPropertyKey(), isEncrypted);
            throw new RuntimeException(message, e);
        }
    }

    public int getMaxIdle() {
        return ConfigurationKey.MAX_IDLE.getValue(properties);
    }

    public int getMaxActive() {
        return ConfigurationKey.MAX_ACTIVE.getValue(properties);
    }

    public BackupFormat getBackupFormat() {
        return  ConfigurationKey.BACKUP_FORMAT.getValue(properties);
    }

    public boolean isPasswordEncrypted() {
        return ConfigurationKey.PASSWORD_ENCRYPTED.getValue(properties);
    }

    @Override
    public String toString() {
        // Only host, port, database name and user are printed; the password and the SSL settings
        // are left out.
        return "PostgresqlConfiguration{" +
                "host=" + getHost() + "," +
                "port=" + getPort() + "," +
                "db=" + getName() + "," +
                "user=" + getUser() + '}';
    }
}
