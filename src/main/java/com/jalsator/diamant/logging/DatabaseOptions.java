/*
 * Holds one set of database, pooling, disk-storage and web-service logging settings, created
 * through the nested DatabaseOptionsBuilder or directly through the annotated constructor. The
 * builder stores each value and, for most fields, a flag that records whether its setter was
 * called. build() then passes either the stored value or the result of the matching private
 * default method to the constructor, in the constructor's positional order. After construction,
 * fields are written only by the constructor and by setPassword, so password is the only value
 * that can change. Defaults are applied only inside build(); a direct constructor call takes every
 * argument exactly as given.
 */
package com.jalsator.diamant.logging;

import java.beans.ConstructorProperties;

/**
 * This represents the options relative to logging.
 */
public class DatabaseOptions {

    //region Default Values

    private static boolean defaultSaveAudiosOnDisk() {
        // Each default method is read only by DatabaseOptionsBuilder.build(), and only when the
        // matching setter was never called. Changing a returned value here changes what an unset
        // builder field becomes, but leaves explicitly set fields alone. Example:
        // builder().build() gives saveAudiosOnDisk true, while
        // builder().saveAudiosOnDisk(false).build() keeps false.
        return true;
    }
    /**
     * There is no default method for enabled, saveAudiosOnDatabase, saveDialogsOnDisk,
     * fullSensitiveDataMaskingOnDisk, hasWSLogging, wsLoggingVerbose or password. The builder
     * keeps no flag for these, so an unset one reaches the constructor as Java's false or null.
     */
    private static boolean defaultTestConnectionOnCheckout() {
        return true;
    }
    /**
     * Because the builder tracks whether autoReconnect was set, autoReconnect(false) is kept as
     * false and is not replaced by this true.
     */
    private static boolean defaultAutoReconnect() {
        return true;
    }
    /**
     * Returned as a bare number. Nothing in this class converts, scales or compares any integer
     * default, so their units are fixed by whatever code reads the getters.
     */
    private static int defaultQueryTimeout() {
        return 8;
    }
    /**
     * promptSize and maxEventsLength fall back independently. Setting only promptSize(100) builds
     * promptSize 100 and maxEventsLength 4088.
     */
    private static int defaultPromptSize() {
        return 2040;
    }
    private static int defaultMaxEventsLength() {
        return 4088;
    }
    /**
     * The upper and lower disk limits are separate defaults of 2048 and 1024. build() compares
     * neither with the other, so whatever pair the setters supply is passed through as given.
     */
    private static int defaultDiskStorageUpperLimit() {
        return 2048;
    }
    private static int defaultDiskStorageLowerLimit() {
        return 1024;
    }
    /**
     * Initial, minimum and maximum pool sizes each fall back separately. Setting only
     * maxPoolSize(80) builds initial 1, minimum 5 and maximum 80.
     */
    private static int defaultInitialPoolSize() {
        return 1;
    }
    private static int defaultMinPoolSize() {
        return 5;
    }
    private static int defaultMaxPoolSize() {
        return 50;
    }
    /**
     * This default equals Java's int default of 0, so the Set flag changes nothing for this field:
     * leaving it unset and calling maxStatements(0) both build 0.
     */
    private static int defaultMaxStatements() {
        return 0;
    }
    private static int defaultAcquireIncrement() {
        return 10;
    }
    /**
     * The retry attempt count and the retry delay fall back separately, so setting one leaves the
     * other at 3 or 1000 respectively.
     */
    private static int defaultAcquireRetryAttempts() {
        return 3;
    }
    private static int defaultAcquireRetryDelay() {
        return 1000;
    }
    private static int defaultCheckoutTimeout() {
        return 3000;
    }
    private static int defaultMaxIdleTimeExcessConnections() {
        return 1200;
    }
    private static int defaultQueueWarnSize() {
        return 1;
    }
    /**
     * initialDelay and period are resolved independently. Setting period(60) alone builds
     * initialDelay 30 and period 60.
     */
    private static int defaultInitialDelay() {
        return 30;
    }
    private static int defaultPeriod() {
        return 120;
    }
    /**
     * All the String defaults return the same literal. Because build() tests the Set flag and not
     * null, an explicit dbType(null) keeps null and does not fall back to this value.
     */
    private static String defaultDbType() {
        return "";
    }
    private static String defaultConnectionUrl() {
        return "";
    }
    private static String defaultUsername() {
        return "";
    }
    private static String defaultDialogsStoragePath() {
        return "";
    }
    private static String defaultAudiosLocalPath() {
        return "";
    }
    private static String defaultDialect() {
        return "";
    }
    private static String defaultPreferredTestQuery() {
        return "";
    }
    private static String defaultDriver() {
        return "";
    }
    private static String defaultImplementationJar() {
        return "";
    }
    private static String defaultImplementationClass() {
        return "";
    }

    //endregion

    private boolean enabled; // false -> common default
    private boolean saveAudiosOnDatabase; // false -> common default
    /**
     * The trailing notes record each field's default. Those marked specific come from the default
     * methods above; those marked common are Java's zero value, which the builder leaves in place
     * when the setter is never called.
     */
    private boolean saveAudiosOnDisk; // true -> specific default
    private boolean saveDialogsOnDisk; // false -> common default

    /* Pooling related properties. */
    private boolean testConnectionOnCheckout; // true -> specific default
    private boolean autoReconnect; // true -> specific default
    private boolean fullSensitiveDataMaskingOnDisk; // false -> common default

    /* Web service Logging related properties. */
    private boolean hasWSLogging; // false -> common default
    private boolean wsLoggingVerbose; // false -> common default

    private int queryTimeout; // 8 -> specific default

    private int promptSize; // 2040 -> specific default
    private int maxEventsLength; // 4088 -> specific default

    private int diskStorageUpperLimit; // 2048 -> specific default
    private int diskStorageLowerLimit; // 1024 -> specific default

    private int initialPoolSize; // 1 -> specific default
    private int minPoolSize; // 5 -> specific default
    private int maxPoolSize; // 50 -> specific default
    private int maxStatements; // 0 -> specific default
    private int acquireIncrement; // 10 -> specific default
    private int acquireRetryAttempts; // 3 -> specific default
    private int acquireRetryDelay; // 1000 -> specific default
    private int checkoutTimeout; // 3000 -> specific default
    private int maxIdleTimeExcessConnections; // 1200 -> specific default

    private int queueWarnSize; // 1 -> specific default

    private int initialDelay; // 30 -> specific default
    private int period; // 120 -> specific default

    /* Datasource related properties. */

    private String dbType; // '' -> specific default

    private String connectionUrl; // '' -> specific default
    private String username; // '' -> specific default
    /**
     * password has no default method and no Set flag in the builder. An unset password builds as
     * null, and setPassword can change it after construction.
     */
    private String password; // no default
    private String dialogsStoragePath; // '' -> specific default
    private String audiosLocalPath; // '' -> specific default
    private String dialect; // '' -> specific default
    private String preferredTestQuery; // '' -> specific default

    private String driver; // '' -> specific default
    private String implementationJar; // '' -> specific default
    private String implementationClass; // '' -> specific default

    /**
     * The names must match the constructor parameters one for one and in declared order. Tools
     * that honour java.beans.ConstructorProperties bind properties to arguments by position, so
     * reordering or dropping a name sends values to the wrong fields. The constructor is
     * package-private, so outside this package an instance comes from the builder or from such a
     * tool.
     */
    @ConstructorProperties({"enabled", "saveAudiosOnDatabase", "saveAudiosOnDisk", "saveDialogsOnDisk",
            "testConnectionOnCheckout", "autoReconnect", "fullSensitiveDataMaskingOnDisk", "hasWSLogging",
            "wsLoggingVerbose", "queryTimeout", "promptSize", "maxEventsLength", "diskStorageUpperLimit", "diskStorageLowerLimit",
            "initialPoolSize", "minPoolSize", "maxPoolSize", "maxStatements", "acquireIncrement", "acquireRetryAttempts",
            "acquireRetryDelay", "checkoutTimeout", "maxIdleTimeExcessConnections", "queueWarnSize", "initialDelay", "period",
            "dbType", "connectionUrl", "username", "password", "dialogsStoragePath", "audiosLocalPath", "dialect",
            "preferredTestQuery", "driver", "implementationJar", "implementationClass"})
    DatabaseOptions(boolean enabled, boolean saveAudiosOnDatabase, boolean saveAudiosOnDisk, boolean saveDialogsOnDisk,
                    boolean testConnectionOnCheckout, boolean autoReconnect, boolean fullSensitiveDataMaskingOnDisk,
                    boolean hasWSLogging, boolean wsLoggingVerbose, int queryTimeout, int promptSize, int maxEventsLength,
                    int diskStorageUpperLimit, int diskStorageLowerLimit, int initialPoolSize, int minPoolSize, int maxPoolSize,
                    int maxStatements, int acquireIncrement, int acquireRetryAttempts, int acquireRetryDelay,
                    int checkoutTimeout, int maxIdleTimeExcessConnections, int queueWarnSize, int initialDelay, int period,
                    String dbType, String connectionUrl, String username, String password, String dialogsStoragePath,
                    String audiosLocalPath, String dialect, String preferredTestQuery, String driver, String implementationJar,
                    String implementationClass) {
        // Every argument is assigned unchanged, with no null, range or consistency check. Values
        // for unset builder fields arrive here already resolved to their defaults.
        this.enabled = enabled;
        this.saveAudiosOnDatabase = saveAudiosOnDatabase;
        this.saveAudiosOnDisk = saveAudiosOnDisk;
        this.saveDialogsOnDisk = saveDialogsOnDisk;
        this.testConnectionOnCheckout = testConnectionOnCheckout;
        this.autoReconnect = autoReconnect;
        this.fullSensitiveDataMaskingOnDisk = fullSensitiveDataMaskingOnDisk;
        this.hasWSLogging = hasWSLogging;
        this.wsLoggingVerbose = wsLoggingVerbose;
        this.queryTimeout = queryTimeout;
        this.promptSize = promptSize;
        this.maxEventsLength = maxEventsLength;
        this.diskStorageUpperLimit = diskStorageUpperLimit;
        this.diskStorageLowerLimit = diskStorageLowerLimit;
        this.initialPoolSize = initialPoolSize;
        this.minPoolSize = minPoolSize;
        this.maxPoolSize = maxPoolSize;
        this.maxStatements = maxStatements;
        this.acquireIncrement = acquireIncrement;
        this.acquireRetryAttempts = acquireRetryAttempts;
        this.acquireRetryDelay = acquireRetryDelay;
        this.checkoutTimeout = checkoutTimeout;
        this.maxIdleTimeExcessConnections = maxIdleTimeExcessConnections;
        this.queueWarnSize = queueWarnSize;
        this.initialDelay = initialDelay;
        this.period = period;
        this.dbType = dbType;
        this.connectionUrl = connectionUrl;
        this.username = username;
        this.password = password;
        this.dialogsStoragePath = dialogsStoragePath;
        this.audiosLocalPath = audiosLocalPath;
        this.dialect = dialect;
        this.preferredTestQuery = preferredTestQuery;
        this.driver = driver;
        this.implementationJar = implementationJar;
        this.implementationClass = implementationClass;
    }

    /**
     * Returns a new builder on each call, so separately built options share no builder state. The
     * builder's constructor is package-private, so outside this package this is the only way to
     * obtain one.
     */
    public static DatabaseOptionsBuilder builder() {
        return new DatabaseOptionsBuilder();
    }

    /**
     * Getters return fields exactly as stored and never re-apply a default, so a null String
     * passed through the builder or the constructor comes back as null.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSaveAudiosOnDatabase() {
        return saveAudiosOnDatabase;
    }

    public boolean isSaveAudiosOnDisk() {
        return saveAudiosOnDisk;
    }

    public boolean isSaveDialogsOnDisk() {
        return saveDialogsOnDisk;
    }

    public boolean isTestConnectionOnCheckout() {
        return testConnectionOnCheckout;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isFullSensitiveDataMaskingOnDisk() {
        return fullSensitiveDataMaskingOnDisk;
    }

    /**
     * This getter uses the has prefix instead of is or get, so java.beans introspection does not
     * report it as a property. Callers reach it by its name.
     */
    public boolean hasWSLogging() {
        return hasWSLogging;
    }

    public boolean isWsLoggingVerbose() {
        return wsLoggingVerbose;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public int getPromptSize() {
        return promptSize;
    }

    public int getMaxEventsLength() {
        return maxEventsLength;
    }

    /**
     * Returns the stored value as it is. It is not compared with getDiskStorageLowerLimit here.
     */
    public int getDiskStorageUpperLimit() {
        return diskStorageUpperLimit;
    }

    public int getDiskStorageLowerLimit() {
        return diskStorageLowerLimit;
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getMaxStatements() {
        return maxStatements;
    }

    public int getAcquireIncrement() {
        return acquireIncrement;
    }

    public int getAcquireRetryAttempts() {
        return acquireRetryAttempts;
    }

    public int getAcquireRetryDelay() {
        return acquireRetryDelay;
    }

    public int getCheckoutTimeout() {
        return checkoutTimeout;
    }

    public int getMaxIdleTimeExcessConnections() {
        return maxIdleTimeExcessConnections;
    }

    public int getQueueWarnSize() {
        return queueWarnSize;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public int getPeriod() {
        return period;
    }

    public String getDbType() {
        return dbType;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Reflects the most recent setPassword call on this instance, or the constructor argument if
     * setPassword was never called.
     */
    public String getPassword() {
        return password;
    }

    public String getDialogsStoragePath() {
        return dialogsStoragePath;
    }

    public String getAudiosLocalPath() {
        return audiosLocalPath;
    }

    public String getDialect() {
        return dialect;
    }

    public String getPreferredTestQuery() {
        return preferredTestQuery;
    }

    public String getDriver() {
        return driver;
    }

    public String getImplementationJar() {
        return implementationJar;
    }

    public String getImplementationClass() {
        return implementationClass;
    }

    /**
     * This is the only write after construction. It replaces the password on this instance alone;
     * the builder that produced it and other instances built from it keep their own values.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A mutable accumulator in which each setter stores one value and returns this for chaining.
     * For every field that has a default method, the setter also raises a matching Set flag. The
     * flag lets build() tell an explicit false, 0 or null apart from a setter that was never
     * called. Calling a setter twice keeps the last value.
     */
    public static class DatabaseOptionsBuilder {
        private boolean enabled;
        private boolean saveAudiosOnDatabase;
        /**
         * Set flags start false and are only ever raised, never cleared. Once a setter is called,
         * this builder cannot return that field to its default.
         */
        private boolean saveAudiosOnDiskSet;
        private boolean saveAudiosOnDisk;
        private boolean saveDialogsOnDisk;
        private boolean testConnectionOnCheckoutSet;
        private boolean testConnectionOnCheckout;
        private boolean autoReconnectSet;
        private boolean autoReconnect;
        private boolean fullSensitiveDataMaskingOnDisk;
        private boolean hasWSLogging;
        private boolean wsLoggingVerbose;
        private boolean queryTimeoutSet;
        private int queryTimeout;
        private boolean promptSizeSet;
        private int promptSize;
        private boolean maxEventsLengthSet;
        private int maxEventsLength;
        private boolean diskStorageUpperLimitSet;
        private int diskStorageUpperLimit;
        private boolean diskStorageLowerLimitSet;
        private int diskStorageLowerLimit;
        private boolean initialPoolSizeSet;
        private int initialPoolSize;
        private boolean minPoolSizeSet;
        private int minPoolSize;
        private boolean maxPoolSizeSet;
        private int maxPoolSize;
        private boolean maxStatementsSet;
        private int maxStatements;
        private boolean acquireIncrementSet;
        private int acquireIncrement;
        private boolean acquireRetryAttemptsSet;
        private int acquireRetryAttempts;
        private boolean acquireRetryDelaySet;
        private int acquireRetryDelay;
        private boolean checkoutTimeoutSet;
        private int checkoutTimeout;
        private boolean maxIdleTimeExcessConnectionsSet;
        private int maxIdleTimeExcessConnections;
        private boolean queueWarnSizeSet;
        private int queueWarnSize;
        private boolean initialDelaySet;
        private int initialDelay;
        private boolean periodSet;
        private int period;
        private boolean dbTypeSet;
        private String dbType;
        private boolean connectionUrlSet;
        private String connectionUrl;
        private boolean usernameSet;
        private String username;
        private String password;
        private boolean dialogsStoragePathSet;
        private String dialogsStoragePath;
        private boolean audiosLocalPathSet;
        private String audiosLocalPath;
        private boolean dialectSet;
        private String dialect;
        private boolean preferredTestQuerySet;
        private String preferredTestQuery;
        private boolean driverSet;
        private String driver;
        private boolean implementationJarSet;
        private String implementationJar;
        private boolean implementationClassSet;
        private String implementationClass;

        /**
         * Package-private, so code outside the package gets a builder through
         * DatabaseOptions.builder().
         */
        DatabaseOptionsBuilder() {
        }

        /**
         * No Set flag: an unset enabled builds as false, Java's default for boolean.
         */
        public DatabaseOptions.DatabaseOptionsBuilder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder saveAudiosOnDatabase(boolean saveAudiosOnDatabase) {
            this.saveAudiosOnDatabase = saveAudiosOnDatabase;
            return this;
        }

        /**
         * Raising the flag here is what lets saveAudiosOnDisk(false) survive build() instead of
         * being replaced by the default true.
         */
        public DatabaseOptions.DatabaseOptionsBuilder saveAudiosOnDisk(boolean saveAudiosOnDisk) {
            this.saveAudiosOnDisk = saveAudiosOnDisk;
            this.saveAudiosOnDiskSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder saveDialogsOnDisk(boolean saveDialogsOnDisk) {
            this.saveDialogsOnDisk = saveDialogsOnDisk;
            return this;
        }

        /**
         * Like saveAudiosOnDisk, the flag keeps an explicit false from being overridden by the
         * default true.
         */
        public DatabaseOptions.DatabaseOptionsBuilder testConnectionOnCheckout(boolean testConnectionOnCheckout) {
            this.testConnectionOnCheckout = testConnectionOnCheckout;
            this.testConnectionOnCheckoutSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            this.autoReconnectSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder fullSensitiveDataMaskingOnDisk(boolean fullSensitiveDataMaskingOnDisk) {
            this.fullSensitiveDataMaskingOnDisk = fullSensitiveDataMaskingOnDisk;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder hasWSLogging(boolean hasWSLogging) {
            this.hasWSLogging = hasWSLogging;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder wsLoggingVerbose(boolean wsLoggingVerbose) {
            this.wsLoggingVerbose = wsLoggingVerbose;
            return this;
        }

        /**
         * Accepts any int, including zero or negatives. Thanks to the flag, queryTimeout(0) builds
         * 0 rather than 8.
         */
        public DatabaseOptions.DatabaseOptionsBuilder queryTimeout(int queryTimeout) {
            this.queryTimeout = queryTimeout;
            this.queryTimeoutSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder promptSize(int promptSize) {
            this.promptSize = promptSize;
            this.promptSizeSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder maxEventsLength(int maxEventsLength) {
            this.maxEventsLength = maxEventsLength;
            this.maxEventsLengthSet = true;
            return this;
        }

        /**
         * The value is stored without comparing it to diskStorageLowerLimit. Either call order
         * gives the same result.
         */
        public DatabaseOptions.DatabaseOptionsBuilder diskStorageUpperLimit(int diskStorageUpperLimit) {
            this.diskStorageUpperLimit = diskStorageUpperLimit;
            this.diskStorageUpperLimitSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder diskStorageLowerLimit(int diskStorageLowerLimit) {
            this.diskStorageLowerLimit = diskStorageLowerLimit;
            this.diskStorageLowerLimitSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder initialPoolSize(int initialPoolSize) {
            this.initialPoolSize = initialPoolSize;
            this.initialPoolSizeSet = true;
            return this;
        }

        /**
         * Stored as given. build() does not relate it to initialPoolSize or maxPoolSize.
         */
        public DatabaseOptions.DatabaseOptionsBuilder minPoolSize(int minPoolSize) {
            this.minPoolSize = minPoolSize;
            this.minPoolSizeSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder maxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            this.maxPoolSizeSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder maxStatements(int maxStatements) {
            this.maxStatements = maxStatements;
            this.maxStatementsSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder acquireIncrement(int acquireIncrement) {
            this.acquireIncrement = acquireIncrement;
            this.acquireIncrementSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder acquireRetryAttempts(int acquireRetryAttempts) {
            this.acquireRetryAttempts = acquireRetryAttempts;
            this.acquireRetryAttemptsSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder acquireRetryDelay(int acquireRetryDelay) {
            this.acquireRetryDelay = acquireRetryDelay;
            this.acquireRetryDelaySet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder checkoutTimeout(int checkoutTimeout) {
            this.checkoutTimeout = checkoutTimeout;
            this.checkoutTimeoutSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder maxIdleTimeExcessConnections(int maxIdleTimeExcessConnections) {
            this.maxIdleTimeExcessConnections = maxIdleTimeExcessConnections;
            this.maxIdleTimeExcessConnectionsSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder queueWarnSize(int queueWarnSize) {
            this.queueWarnSize = queueWarnSize;
            this.queueWarnSizeSet = true;
            return this;
        }

        /**
         * Independent of period. Setting only this one leaves period at 120.
         */
        public DatabaseOptions.DatabaseOptionsBuilder initialDelay(int initialDelay) {
            this.initialDelay = initialDelay;
            this.initialDelaySet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder period(int period) {
            this.period = period;
            this.periodSet = true;
            return this;
        }

        /**
         * The flag is raised even for null, so dbType(null) builds with null rather than the
         * default.
         */
        public DatabaseOptions.DatabaseOptionsBuilder dbType(String dbType) {
            this.dbType = dbType;
            this.dbTypeSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder connectionUrl(String connectionUrl) {
            this.connectionUrl = connectionUrl;
            this.connectionUrlSet = true;
            return this;
        }

        /**
         * As with the other String setters, the flag keeps an explicit null or any other value in
         * place of the default.
         */
        public DatabaseOptions.DatabaseOptionsBuilder username(String username) {
            this.username = username;
            this.usernameSet = true;
            return this;
        }

        /**
         * No flag: the value goes to build() unchanged, and it is null if this setter was never
         * called.
         */
        public DatabaseOptions.DatabaseOptionsBuilder password(String password) {
            this.password = password;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder dialogsStoragePath(String dialogsStoragePath) {
            this.dialogsStoragePath = dialogsStoragePath;
            this.dialogsStoragePathSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder audiosLocalPath(String audiosLocalPath) {
            this.audiosLocalPath = audiosLocalPath;
            this.audiosLocalPathSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder dialect(String dialect) {
            this.dialect = dialect;
            this.dialectSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder preferredTestQuery(String preferredTestQuery) {
            this.preferredTestQuery = preferredTestQuery;
            this.preferredTestQuerySet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder driver(String driver) {
            this.driver = driver;
            this.driverSet = true;
            return this;
        }

        public DatabaseOptions.DatabaseOptionsBuilder implementationJar(String implementationJar) {
            this.implementationJar = implementationJar;
            this.implementationJarSet = true;
            return this;
        }

        /**
         * The last setter, following the same pattern: it stores the value, raises the flag and
         * returns this.
         */
        public DatabaseOptions.DatabaseOptionsBuilder implementationClass(String implementationClass) {
            this.implementationClass = implementationClass;
            this.implementationClassSet = true;
            return this;
        }

        /**
         * Creates a new DatabaseOptions from the builder's current state each time it is called.
         * The builder stays usable, so further setter calls followed by build() give another
         * instance, while earlier instances stay unchanged. Arguments are positional and must
         * follow the constructor's order; swapping two entries of the same type, such as
         * minPoolSize and maxPoolSize, still compiles but crosses the values. Example:
         * builder().queryTimeout(20).build() yields queryTimeout 20 and maxPoolSize 50.
         */
        public DatabaseOptions build() {
            return new DatabaseOptions(enabled, saveAudiosOnDatabase,
                    (saveAudiosOnDiskSet) ? saveAudiosOnDisk : DatabaseOptions.defaultSaveAudiosOnDisk(),
                    saveDialogsOnDisk,
                    (testConnectionOnCheckoutSet) ? testConnectionOnCheckout : DatabaseOptions.defaultTestConnectionOnCheckout(),
                    (autoReconnectSet) ? autoReconnect : DatabaseOptions.defaultAutoReconnect(),
                    fullSensitiveDataMaskingOnDisk, hasWSLogging, wsLoggingVerbose,
                    (queryTimeoutSet) ? queryTimeout : DatabaseOptions.defaultQueryTimeout(),
                    (promptSizeSet) ? promptSize : DatabaseOptions.defaultPromptSize(),
                    (maxEventsLengthSet) ? maxEventsLength : DatabaseOptions.defaultMaxEventsLength(),
                    (diskStorageUpperLimitSet) ? diskStorageUpperLimit : DatabaseOptions.defaultDiskStorageUpperLimit(),
                    (diskStorageLowerLimitSet) ? diskStorageLowerLimit : DatabaseOptions.defaultDiskStorageLowerLimit(),
                    (initialPoolSizeSet) ? initialPoolSize : DatabaseOptions.defaultInitialPoolSize(),
                    (minPoolSizeSet) ? minPoolSize : DatabaseOptions.defaultMinPoolSize(),
                    (maxPoolSizeSet) ? maxPoolSize : DatabaseOptions.defaultMaxPoolSize(),
                    (maxStatementsSet) ? maxStatements : DatabaseOptions.defaultMaxStatements(),
                    (acquireIncrementSet) ? acquireIncrement : DatabaseOptions.defaultAcquireIncrement(),
                    (acquireRetryAttemptsSet) ? acquireRetryAttempts : DatabaseOptions.defaultAcquireRetryAttempts(),
                    (acquireRetryDelaySet) ? acquireRetryDelay : DatabaseOptions.defaultAcquireRetryDelay(),
                    (checkoutTimeoutSet) ? checkoutTimeout : DatabaseOptions.defaultCheckoutTimeout(),
                    (maxIdleTimeExcessConnectionsSet) ? maxIdleTimeExcessConnections : DatabaseOptions.defaultMaxIdleTimeExcessConnections(),
                    (queueWarnSizeSet) ? queueWarnSize : DatabaseOptions.defaultQueueWarnSize(),
                    (initialDelaySet) ? initialDelay : DatabaseOptions.defaultInitialDelay(),
                    (periodSet) ? period : DatabaseOptions.defaultPeriod(),
                    (dbTypeSet) ? dbType : DatabaseOptions.defaultDbType(),
                    (connectionUrlSet) ? connectionUrl : DatabaseOptions.defaultConnectionUrl(),
                    (usernameSet) ? username : DatabaseOptions.defaultUsername(),
                    password,
                    (dialogsStoragePathSet) ? dialogsStoragePath : DatabaseOptions.defaultDialogsStoragePath(),
                    (audiosLocalPathSet) ? audiosLocalPath : DatabaseOptions.defaultAudiosLocalPath(),
                    (dialectSet) ? dialect : DatabaseOptions.defaultDialect(),
                    (preferredTestQuerySet) ? preferredTestQuery : DatabaseOptions.defaultPreferredTestQuery(),
                    (driverSet) ? driver : DatabaseOptions.defaultDriver(),
                    (implementationJarSet) ? implementationJar : DatabaseOptions.defaultImplementationJar(),
                    (implementationClassSet) ? implementationClass : DatabaseOptions.defaultImplementationClass());
        }

        /**
         * Prints the builder's raw fields, not the values build() would produce, and leaves out
         * the Set flags. For example, with queryTimeout never set it shows queryTimeout=0 even
         * though build() would give 8, and unset Strings show as null.
         */
        @Override
        public String toString() {
            return "DatabaseOptions.DatabaseOptionsBuilder(enabled=" + this.enabled + ", saveAudiosOnDatabase=" + this.saveAudiosOnDatabase + ", saveAudiosOnDisk=" + this.saveAudiosOnDisk + ", saveDialogsOnDisk=" + this.saveDialogsOnDisk + ", testConnectionOnCheckout=" + this.testConnectionOnCheckout + ", autoReconnect=" + this.autoReconnect + ", fullSensitiveDataMaskingOnDisk=" + this.fullSensitiveDataMaskingOnDisk + ", hasWSLogging=" + this.hasWSLogging + ", wsLoggingVerbose=" + this.wsLoggingVerbose + ", queryTimeout=" + this.queryTimeout + ", promptSize=" + this.promptSize + ", maxEventsLength=" + this.maxEventsLength + ", diskStorageUpperLimit=" + this.diskStorageUpperLimit + ", diskStorageLowerLimit=" + this.diskStorageLowerLimit + ", initialPoolSize=" + this.initialPoolSize + ", minPoolSize=" + this.minPoolSize + ", maxPoolSize=" + this.maxPoolSize + ", maxStatements=" + this.maxStatements + ", acquireIncrement=" + this.acquireIncrement + ", acquireRetryAttempts=" + this.acquireRetryAttempts + ", acquireRetryDelay=" + this.acquireRetryDelay + ", checkoutTimeout=" + this.checkoutTimeout + ", maxIdleTimeExcessConnections=" + this.maxIdleTimeExcessConnections + ", queueWarnSize=" + this.queueWarnSize + ", initialDelay=" + this.initialDelay + ", period=" + this.period + ", dbType=" + this.dbType + ", connectionUrl=" + this.connectionUrl + ", username=" + this.username + ", password=" + this.password + ", dialogsStoragePath=" + this.dialogsStoragePath + ", audiosLocalPath=" + this.audiosLocalPath + ", dialect=" + this.dialect + ", preferredTestQuery=" + this.preferredTestQuery + ", driver=" + this.driver + ", implementationJar=" + this.implementationJar + ", implementationClass=" + this.implementationClass + ")";
        }
    }
}
