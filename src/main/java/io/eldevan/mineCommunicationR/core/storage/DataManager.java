/*
 * Opens one embedded H2 database file in the plugin's data folder, creates every table and index
 * the plugin uses, and runs background database work on a pool of two daemon threads. The
 * constructor builds the pool and then connects and creates the schema. getConnection hands the
 * single connection to callers such as the cache code, which pair it with executeAsync for
 * background statements. shutdown must come last: it lets the pool drain queued tasks before
 * closing the connection those tasks use.
 */
package io.eldevan.mineCommunicationR.core.storage;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DataManager {

    private final MineCommunicationR plugin;
    /**
     * Not final because initializeDatabase assigns it and resets it to null on failure. Only
     * shutdown closes it after a successful start.
     */
    private Connection connection;
    private final ExecutorService executorService;

    public DataManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        // 两个守护线程的固定大小线程池
        this.executorService = Executors.newFixedThreadPool(2, r -> {
            // Both workers get this same name. As daemon threads they do not keep the JVM alive,
            // so queued work is lost if the process ends without shutdown().
            Thread t = new Thread(r, "MineCommunication-Database-Thread");
            t.setDaemon(true);
            return t;
        });

        // This runs in the constructor. On any failure the error is logged and the constructor
        // throws, so no manager is built without a working connection.
        initializeDatabase();
    }

    private void initializeDatabase() {
        try {
            // 显式加载 H2 驱动
            Class.forName("org.h2.Driver");

            // A failed mkdirs is only logged, not fatal. The exists() recheck covers the folder
            // having been created by another process in between.
            File dataFolder = plugin.getDataFolder();
            if (!dataFolder.exists()) {
                boolean created = dataFolder.mkdirs();
                if (!created && !dataFolder.exists()) {
                    plugin.getLogger().warning("Cannot create data folder: " + dataFolder.getAbsolutePath());
                }
            }

            String dbPath = new File(dataFolder, "database").getAbsolutePath();
            // AUTO_SERVER=TRUE 允许多进程访问，
            // DATABASE_TO_LOWER=TRUE 使标识符转为小写
            String url = "jdbc:h2:" + dbPath + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;AUTO_SERVER=TRUE";

            // The URL also sets MODE=MySQL, which turns on H2's MySQL compatibility mode for this
            // connection.
            connection = DriverManager.getConnection(url);

            createTables();
            plugin.getLogger().info("Database initialized successfully");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "数据库初始化失败", e);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closeError) {
                    // A close failure is attached to the original error instead of replacing it.
                    e.addSuppressed(closeError);
                }
                connection = null;
            }
            throw new IllegalStateException("Database initialization failed", e);
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so this runs without error on each start. A column added
     * here will not appear in a table that already exists in the database file.
     */
    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // 玩家数据表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS players (
                    uuid VARCHAR(36) PRIMARY KEY,
                    data TEXT
                )
                """);

            // 设备表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS devices (
                    id VARCHAR(255) PRIMARY KEY,
                    type VARCHAR(50),
                    location_world VARCHAR(255),
                    location_x INT,
                    location_y INT,
                    location_z INT,
                    owner_uuid VARCHAR(36),
                    data TEXT
                )
                """);

            // 消息表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS messages (
                    id BIGINT AUTO_INCREMENT PRIMARY KEY,
                    sender_uuid VARCHAR(36),
                    receiver_uuid VARCHAR(36),
                    sender_device_id VARCHAR(255),
                    receiver_device_id VARCHAR(255),
                    system_type VARCHAR(50),
                    content TEXT,
                    encryption_level VARCHAR(20),
                    timestamp BIGINT,
                    is_read BOOLEAN DEFAULT FALSE
                )
                """);

            // 截获消息表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS intercepted_messages (
                    id BIGINT AUTO_INCREMENT PRIMARY KEY,
                    interceptor_id VARCHAR(255),
                    original_message_id BIGINT,
                    content TEXT,
                    timestamp BIGINT
                )
                """);

            // 运营商表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS carriers (
                    id VARCHAR(255) PRIMARY KEY,
                    name VARCHAR(100),
                    owner_uuid VARCHAR(36),
                    data TEXT
                )
                """);

            // 网络拓扑表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS network_topology (
                    id BIGINT AUTO_INCREMENT PRIMARY KEY,
                    device_a_id VARCHAR(255),
                    device_b_id VARCHAR(255),
                    connection_type VARCHAR(50),
                    data TEXT
                )
                """);

            // Unlike the earlier tables, most satellite columns are NOT NULL, so inserts must
            // supply owner, orbit path, fuel, max fuel, launch time and status.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS satellites (
                    satellite_id VARCHAR(36) PRIMARY KEY,
                    owner_uuid VARCHAR(36) NOT NULL,
                    orbit_path_id VARCHAR(50) NOT NULL,
                    fuel DOUBLE NOT NULL,
                    max_fuel DOUBLE NOT NULL,
                    launch_time BIGINT NOT NULL,
                    status VARCHAR(20) NOT NULL,
                    carrier_id VARCHAR(36),
                    world_name VARCHAR(50),
                    current_x DOUBLE,
                    current_y DOUBLE,
                    current_z DOUBLE,
                    orbit_progress DOUBLE,
                    orbit_center_x DOUBLE,
                    orbit_center_z DOUBLE,
                    orbit_radius DOUBLE,
                    orbit_type VARCHAR(10)
                )
                """);

            // Ground stations store whole block coordinates as INT, while satellites keep
            // fractional positions as DOUBLE.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS satellite_ground_stations (
                    station_id VARCHAR(100) PRIMARY KEY,
                    owner_uuid VARCHAR(36) NOT NULL,
                    world_name VARCHAR(50) NOT NULL,
                    x INT NOT NULL,
                    y INT NOT NULL,
                    z INT NOT NULL,
                    fiber_switch_id VARCHAR(100),
                    carrier_id VARCHAR(36)
                )
                """);

            // 卫星运营商表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS satellite_carriers (
                    carrier_id VARCHAR(36) PRIMARY KEY,
                    name VARCHAR(50) NOT NULL,
                    owner_uuid VARCHAR(36) NOT NULL,
                    is_public BOOLEAN DEFAULT FALSE,
                    linked_base_carrier_id VARCHAR(36),
                    data TEXT
                )
                """);

            // 卫星运营商签约表
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS satellite_carrier_subscribers (
                    carrier_id VARCHAR(36) NOT NULL,
                    player_uuid VARCHAR(36) NOT NULL,
                    status VARCHAR(20) NOT NULL,
                    PRIMARY KEY (carrier_id, player_uuid)
                )
                """);

            // 创建索引
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_messages_receiver ON messages(receiver_uuid, is_read)");
            // Each composite index starts with its first listed column. A filter on the receiver
            // alone, or on the receiver plus is_read, can use it.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_messages_receiver_device ON messages(receiver_device_id, is_read)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_messages_timestamp ON messages(timestamp)");

            stmt.execute("CREATE INDEX IF NOT EXISTS idx_devices_owner ON devices(owner_uuid)");
            // The column order lets lookups by world alone, or by world plus x, use this index.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_devices_location ON devices(location_world, location_x, location_y, location_z)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_devices_type ON devices(type)");

            stmt.execute("CREATE INDEX IF NOT EXISTS idx_satellites_owner ON satellites(owner_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_satellites_carrier ON satellites(carrier_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_satellites_status ON satellites(status)");

            stmt.execute("CREATE INDEX IF NOT EXISTS idx_ground_stations_owner ON satellite_ground_stations(owner_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_ground_stations_carrier ON satellite_ground_stations(carrier_id)");

            stmt.execute("CREATE INDEX IF NOT EXISTS idx_sat_carrier_subs_carrier ON satellite_carrier_subscribers(carrier_id)");
        }
    }

    /**
     * With two workers, two tasks can use the shared connection at the same time, and their order
     * of completion is not fixed. An exception thrown by a task is logged and dropped, so callers
     * get no result or error back. After shutdown() the pool rejects new tasks, and execute throws
     * RejectedExecutionException to the caller.
     */
    public void executeAsync(Runnable task) {
        executorService.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "数据库操作失败", e);
            }
        });
    }

    /**
     * This is set once initialization has succeeded. All callers and both workers share this one
     * connection.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * 关闭数据库连接和线程池。
     * 采用 awaitTermination 确保异步任务完成后再关闭。
     */
    public void shutdown() {
        // 1. 首先拒绝新任务并尝试正常关闭
        executorService.shutdown();

        // The connection is closed only after this wait, so queued writes such as a final flush
        // can still reach the database.
        try {
            // 2. 等待已有任务完成，最多 30 秒
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                // shutdownNow interrupts running tasks and drops the ones still queued; the list
                // of dropped tasks it returns is ignored here.
                plugin.getLogger().warning("Database tasks did not complete within 30 seconds, forcing shutdown");
                // 3. 如果超时，强制关闭线程池
                executorService.shutdownNow();
                // 再次确认
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    plugin.getLogger().severe("Database thread pool failed to shutdown properly");
                }
            }

            // 4. 最后关闭数据库连接
            if (connection != null && !connection.isClosed()) {
                // Reached after both the normal and the forced pool shutdown, so the connection
                // closes even when some tasks were cut off.
                connection.close();
            }
            plugin.getLogger().info("Database connection closed");

        } catch (InterruptedException e) {
            // 如果线程在等待时被中断，强制关闭线程池
            plugin.getLogger().log(Level.SEVERE, "等待数据库任务完成时被中断", e);
            // Forces the pool down and restores the interrupt flag so the caller can see it. The
            // connection close above is not reached in this branch.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "关闭数据库连接失败", e);
        }
    }
}
