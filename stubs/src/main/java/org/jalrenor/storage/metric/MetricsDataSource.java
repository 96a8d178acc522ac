// Stands for the maker's storage library: a DataSource that hands on to another and keeps metrics of
// its connections (open now, opened in total), warning when more are open than the settings allow.
package org.jalrenor.storage.metric;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.jalrenor.storage.DbProperties;
import org.slf4j.LoggerFactory;

public class MetricsDataSource implements DataSource, AutoCloseable {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(MetricsDataSource.class);

    private final DataSource delegate;
    private final DbProperties dbProperties;
    private final AtomicInteger openConnections = new AtomicInteger();
    private final AtomicLong totalConnections = new AtomicLong();

    public MetricsDataSource(DataSource delegate, DbProperties dbProperties) {
        this.delegate = delegate;
        this.dbProperties = dbProperties;
    }

    public int getOpenConnections() {
        return openConnections.get();
    }

    public long getTotalConnections() {
        return totalConnections.get();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return track(delegate.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return track(delegate.getConnection(username, password));
    }

    private Connection track(Connection connection) {
        int open = openConnections.incrementAndGet();
        totalConnections.incrementAndGet();
        if (open > dbProperties.getMaxActiveConnections()) {
            log.warn("{} database connections open for {}, more than the {} allowed.",
                    open, dbProperties.getServiceName(), dbProperties.getMaxActiveConnections());
        }
        AtomicInteger closed = new AtomicInteger();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName()) && closed.getAndIncrement() == 0) {
                        openConnections.decrementAndGet();
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public void close() throws Exception {
        if (delegate instanceof AutoCloseable closeable) {
            closeable.close();
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return delegate.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return delegate.unwrap(type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return type.isInstance(this) || delegate.isWrapperFor(type);
    }
}
