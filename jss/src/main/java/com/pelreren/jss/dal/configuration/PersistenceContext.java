/*
 * Wires JPA persistence. databaseConfiguration loads database settings from an XML file located by
 * the dbConfigFileLocation bean, and dataSource turns them into a Hikari connection pool that must
 * hand out one connection before startup continues. entityManagerFactory combines that pool with a
 * Hibernate vendor adapter, whose database type comes from the same settings, and with properties
 * read through the Environment from persistence.properties, scanning the entity package.
 * transactionManager runs transactions over the resulting factory, and Spring Data repositories
 * are enabled for the repository package. applicationContext is filled in through
 * ApplicationContextAware and is needed to resolve the XML file.
 */
package com.pelreren.jss.dal.configuration;

import com.pelreren.jss.dal.exception.DataAccessLayerException;
import com.pelreren.jss.dal.exception.DatabaseConfigurationException;
import com.pelreren.jss.database.DatabaseConfiguration;
import com.pelreren.jss.database.DatabaseConnectorHelper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableJpaRepositories(basePackages = {
        "com.pelreren.jss.dal.repository"
})
@EnableTransactionManagement
@PropertySource({
        "classpath:" + PersistenceContext.PROPERTY_FILE_LOCATION
})
public class PersistenceContext implements ApplicationContextAware {

    // Shared by the @PropertySource annotation and the placeholder configurer, so both read the
    // same file.
    protected static final String PROPERTY_FILE_LOCATION = "/dal/persistence.properties";

    private static Logger logger = Logger.getLogger(PersistenceContext.class);

    // Set by Spring through setApplicationContext when this configuration is initialized, and
    // databaseConfiguration relies on it to resolve the settings file.
    protected ApplicationContext applicationContext;

    @Bean(destroyMethod = "close")
    public HikariDataSource dataSource(DatabaseConfiguration databaseConfiguration) {
        // Building the pool and testing one connection sit in one try block, so any failure from
        // either step becomes a DatabaseConfigurationException that keeps the original message;
        // the pool is closed with the context.
        try {
            HikariDataSource hikariDataSource = createDataSource(databaseConfiguration);
            checkConnection(hikariDataSource);
            return hikariDataSource;
        } catch (Exception e) {
            throw new DatabaseConfigurationException(e.getMessage(), e);
        }
    }

    private HikariDataSource createDataSource(DatabaseConfiguration databaseConfiguration) {
        final HikariConfig hikariConfig = new HikariConfig();

        hikariConfig.setAutoCommit(true);
        hikariConfig.setConnectionTimeout(databaseConfiguration.getConnectionTimeoutMs());

        DatabaseConnectorHelper.setConnectorCheckForException(hikariConfig, databaseConfiguration.getDriver());

        // Minutes from the settings become milliseconds for Hikari, so 10 idle minutes give 600000
        // ms; the maximum connection lifetime is converted the same way.
        hikariConfig.setIdleTimeout(TimeUnit.MINUTES.toMillis(databaseConfiguration.getMaxIdleMinutes()));
        hikariConfig.setInitializationFailFast(databaseConfiguration.isFailFast());
        hikariConfig.setLeakDetectionThreshold(databaseConfiguration.getLeakDetectionThresholdMs());
        hikariConfig.setMaximumPoolSize(databaseConfiguration.getMaxPoolSize());
        hikariConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis(databaseConfiguration.getMaxConnectionAgeInMinutes()));
        hikariConfig.setMinimumIdle(databaseConfiguration.getMinPoolSize());
        hikariConfig.setPassword(databaseConfiguration.getPassword());
        hikariConfig.setPoolName("JAMF JSS DataSource Connection Pool");
        hikariConfig.setRegisterMbeans(databaseConfiguration.isEnableJMX());
        hikariConfig.setJdbcUrl(generateURL(databaseConfiguration));
        hikariConfig.setUsername(databaseConfiguration.getUsername());
        hikariConfig.setValidationTimeout(databaseConfiguration.getValidationTimeoutMs());

        return new HikariDataSource(hikariConfig);
    }

    private void checkConnection(DataSource dataSource) throws SQLException {
        logger.info("Checking database connection.");

        // Borrowing a connection proves the pool can reach the database, and closing a pooled
        // connection returns it to the pool instead of ending the database session.
        final Connection connection = dataSource.getConnection();

        // A connection that already reports itself closed is not closed again, and errors while
        // closing are only logged, so they do not stop startup.
        if (!connection.isClosed()) {
            try {
                connection.close();
                if (!connection.isClosed()) {
                    logger.warn("Connection was not closed after check.");
                }
            } catch (Exception e) {
                logger.error("Error closing connection after check.", e);
            }
        }

        logger.info("Connection good!");
    }

    private String generateURL(DatabaseConfiguration dbConfig) {
        // Besides building the JDBC URL from type, server, port, database and extra parameters,
        // this stores the type in static state on the database DataSource class, and every call
        // repeats that side effect.
        com.pelreren.jss.database.DataSource.setType(dbConfig.getType());
        return com.pelreren.jss.database.DataSource.generateURL(
                dbConfig.getType(),
                dbConfig.getServer(),
                dbConfig.getPort(),
                dbConfig.getDatabase(),
                dbConfig.getJdbcParameters());
    }

    @Bean
    public DatabaseConfiguration databaseConfiguration(String dbConfigFileLocation) {
        // The String parameter is supplied by the dbConfigFileLocation bean, and how the relative
        // path resolves depends on the application context. getFile fails with an IOException,
        // reported as DataAccessLayerException, when the resource cannot be reached as a file on
        // disk.
        final Resource dataBaseXml = applicationContext.getResource(dbConfigFileLocation);
        try {
            File dataBaseXmlFile = dataBaseXml.getFile();
            DatabaseConfiguration databaseConfiguration = com.pelreren.jss.database.DataSource.getDatabaseConfiguration(dataBaseXmlFile);
            return databaseConfiguration;
        } catch (IOException e) {
            throw new DataAccessLayerException("Unable to load database configuration file.", e);
        }
    }

    @Bean
    public String dbConfigFileLocation() {
        return "WEB-INF/xml/DataBase.xml";
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource,
                                                                       Properties jpaProperties,
                                                                       JpaVendorAdapter jpaVenderAdapter) {
        LocalContainerEntityManagerFactoryBean entityManagerFactoryBean = new LocalContainerEntityManagerFactoryBean();
        entityManagerFactoryBean.setDataSource(dataSource);
        entityManagerFactoryBean.setJpaVendorAdapter(jpaVenderAdapter);
        // Lets the factory find entity classes by scanning this package instead of reading a
        // persistence.xml.
        entityManagerFactoryBean.setPackagesToScan("com.pelreren.jss.dal.entity");
        entityManagerFactoryBean.setJpaProperties(jpaProperties);

        return entityManagerFactoryBean;
    }

    @Bean
    public JpaVendorAdapter jpaVendorAdapter(Environment environment,
                                             DatabaseConfiguration databaseConfiguration) {
        HibernateJpaVendorAdapter hibernateJpaVendorAdapter = new HibernateJpaVendorAdapter();
        hibernateJpaVendorAdapter.setDatabase(convertToDatabase(databaseConfiguration.getType()));
        // The adapter does not ask Hibernate to generate schema DDL from the entities.
        hibernateJpaVendorAdapter.setGenerateDdl(false);

        // Any value other than true, ignoring case, leaves SQL logging off; the key may be set in
        // persistence.properties.
        boolean showSql = Boolean.parseBoolean(environment.getProperty("hibernate.show_sql", "false"));
        hibernateJpaVendorAdapter.setShowSql(showSql);

        return hibernateJpaVendorAdapter;
    }

    private Database convertToDatabase(String type) {
        // Matches the configured type against Spring's Database enum by its upper-cased name, so
        // mysql becomes MYSQL. A null type becomes the empty string, which, like any unknown name
        // such as foo, fails valueOf and falls back to Database.DEFAULT with a warning.
        String upperCaseType = type == null ? "" : StringUtils.upperCase(type);
        Database database;
        try {
            database = Database.valueOf(upperCaseType);
        } catch (IllegalArgumentException e) {
            logger.warn(String.format("Unable to determine database type of \"%s\". Using default.", type), e);
            database = Database.DEFAULT;
        }
        return database;
    }

    @Bean
    public Properties jpaProperties(Environment environment) {
        final Properties jpaProperties = new Properties();

        // Each setting comes from the Environment, which includes persistence.properties, and the
        // literal default is used when the key is absent.
        jpaProperties.put("hibernate.generate_statistics", environment.getProperty("hibernate.generate_statistics", "true"));

        jpaProperties.put("hibernate.dialect", environment.getProperty("hibernate.dialect", "org.hibernate.dialect.MySQLDialect"));

        //Custom Statement Batching Property Key
        jpaProperties.put("hibernate.jdbc.batch_size", environment.getProperty("hibernate.jdbc.batch_size", "200"));
        // Ordering inserts and updates groups statements for the same entity together, so the
        // batch size of 200 above can fill whole batches.
        jpaProperties.put("hibernate.order_inserts", environment.getProperty("hibernate.order_inserts", "true"));
        jpaProperties.put("hibernate.order_updates", environment.getProperty("hibernate.order_updates", "true"));

        jpaProperties.put("hibernate.session.events.log", environment.getProperty("hibernate.session.events.log", "true"));

        return jpaProperties;
    }

    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        final JpaTransactionManager transactionManager = new JpaTransactionManager();
        // The EntityManagerFactory parameter is the object produced by the entityManagerFactory
        // factory bean.
        transactionManager.setEntityManagerFactory(entityManagerFactory);
        return transactionManager;
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer properties() {
        final PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();
        propertySourcesPlaceholderConfigurer.setLocation(new ClassPathResource(PersistenceContext.PROPERTY_FILE_LOCATION));
        return propertySourcesPlaceholderConfigurer;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
