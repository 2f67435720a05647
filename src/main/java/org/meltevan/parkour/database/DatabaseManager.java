package org.meltevan.parkour.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.meltevan.parkour.ConfigManager;
import org.meltevan.parkour.Parkour;

/**
 * Holds the plugin's connection to the score database and creates the score table that the Node
 * backend (api/server.js) reads and writes.
 */
public class DatabaseManager {
    private final Parkour plugin;
    private final ConfigManager configManager;
    private Connection connection;

    public DatabaseManager(Parkour plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Connects with the "database" settings and creates the table when it is missing. A database
     * that cannot be reached is logged, and the plugin goes on without it.
     */
    public void initializeDatabase() {
        String url = "jdbc:mariadb://" + configManager.getDatabaseHost() + ":" + configManager.getDatabasePort()
                + "/" + configManager.getDatabaseName() + "?connectTimeout=" + configManager.getConnectionTimeout();
        try {
            // The driver lives in the plugin jar, which the JDBC service lookup does not search.
            Class.forName("org.mariadb.jdbc.Driver");
            connection = DriverManager.getConnection(url, configManager.getDatabaseUsername(), configManager.getDatabasePassword());
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS parkour_scores ("
                        + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                        + "player_name VARCHAR(64) NOT NULL, "
                        + "score INT NOT NULL DEFAULT 0, "
                        + "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
                        + "INDEX idx_parkour_scores_score (score))");
            }
            plugin.getLogger().info("Database ready: " + configManager.getDatabaseName() + " on "
                    + configManager.getDatabaseHost() + ":" + configManager.getDatabasePort());
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().warning("Could not set up the database (" + e.getMessage()
                    + "). Scores need it: check the database section of config.yml.");
        }
    }

    public void shutdown() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Error closing the database connection: " + e.getMessage());
        }
        connection = null;
    }
}
