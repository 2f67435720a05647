package org.meltevan.parkour.api;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages Node.js API lifecycle
 * Automatically downloads, sets up, and runs the API server
 */
public class NodeAPIManager {
    
    private final JavaPlugin plugin;
    private Process nodeProcess;
    private final File apiFolder;
    private final File nodeFolder;
    private volatile boolean isRunning = false;
    private String nodeExecutablePath;
    private boolean enableLogging = false;
    
    public NodeAPIManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.apiFolder = new File(plugin.getDataFolder(), "api");
        this.nodeFolder = new File(plugin.getDataFolder(), "node");
        
        if (plugin instanceof org.meltevan.parkour.Parkour) {
            org.meltevan.parkour.ConfigManager configManager = 
                ((org.meltevan.parkour.Parkour)plugin).getConfigManager();
            if (configManager != null) {
                this.enableLogging = configManager.isApiLoggingEnabled();
            }
        }
    }
    
    /**
     * Starts the Node.js API (asynchronously)
     */
    public CompletableFuture<Boolean> startAPI() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Setup API files
                if (!setupAPIFiles()) {
                    plugin.getLogger().severe("Error setting up API files!");
                    return false;
                }
                
                // Setup Node.js
                if (!setupNode()) {
                    plugin.getLogger().severe("Error setting up Node.js!");
                    return false;
                }
                
                // Install dependencies
                if (!installDependencies()) {
                    plugin.getLogger().severe("Error installing dependencies!");
                    return false;
                }
                
                // Start process
                if (!startNodeProcess()) {
                    plugin.getLogger().severe("Error starting the API!");
                    return false;
                }
                
                // Wait for API availability (in background)
                CompletableFuture.runAsync(() -> {
                    if (waitForAPI()) {
                        isRunning = true;
                        if (enableLogging) {
                            plugin.getLogger().info("Node.js API started successfully.");
                        } else {
                            plugin.getLogger().fine("Node.js API started successfully.");
                        }
                    } else {
                        plugin.getLogger().warning("API health check failed, but the process is running.");
                        plugin.getLogger().warning("Check with: /parkour apistatus");
                        isRunning = true; // Process is running, so set to true
                    }
                });
                
                // Return true immediately if process was started
                return true;
                
            } catch (Exception e) {
                plugin.getLogger().severe("Error starting the API: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        });
    }
    
    /**
     * Sets up API files (server.js and .env in data folder)
     */
    private boolean setupAPIFiles() {
        try {
            apiFolder.mkdirs();
            
            // server.js
            File serverFile = new File(apiFolder, "server.js");
            if (!serverFile.exists()) {
                if (enableLogging) plugin.getLogger().info("Extracting server.js...");
                extractResource("api/server.js", serverFile);
            } else {
                if (enableLogging) plugin.getLogger().info("server.js already present.");
            }
            
            // .env should always be updated (from config.yml)
            File envFile = new File(apiFolder, ".env");
            if (enableLogging) plugin.getLogger().info("Updating .env from config.yml...");
            createEnvFromConfig(envFile);
            
            // package.json should always be present
            File packageJson = new File(apiFolder, "package.json");
            if (!packageJson.exists()) {
                if (enableLogging) plugin.getLogger().info("Creating package.json...");
                createPackageJson(packageJson);
            }
            
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    private void extractResource(String resourcePath, File destination) throws IOException {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    /**
     * Creates or updates .env from config.yml values
     */
    private void createEnvFromConfig(File envFile) throws IOException {
        if (enableLogging) plugin.getLogger().info("Generating .env from config.yml...");
        
        // Get ConfigManager if available
        org.meltevan.parkour.ConfigManager configManager = null;
        if (plugin instanceof org.meltevan.parkour.Parkour) {
            configManager = ((org.meltevan.parkour.Parkour)plugin).getConfigManager();
        }
        
        String host, username, password, database, charset, timezone;
        int port, apiPort, connectionTimeout, readTimeout;
        
        if (configManager != null) {
            // Use ConfigManager values
            host = configManager.getDatabaseHost();
            port = configManager.getDatabasePort();
            username = configManager.getDatabaseUsername();
            password = configManager.getDatabasePassword();
            database = configManager.getDatabaseName();
            charset = configManager.getDatabaseCharset();
            timezone = configManager.getDatabaseTimezone();
            apiPort = configManager.getApiPort();
            connectionTimeout = configManager.getConnectionTimeout();
            readTimeout = configManager.getReadTimeout();
        } else {
            // Fallback to direct config access
            host = plugin.getConfig().getString("database.host", "127.0.0.1");
            port = plugin.getConfig().getInt("database.port", 3306);
            username = plugin.getConfig().getString("database.username", "parkour_user");
            password = plugin.getConfig().getString("database.password", "password123");
            database = plugin.getConfig().getString("database.database", "parkour_db");
            charset = plugin.getConfig().getString("database.charset", "utf8mb4");
            timezone = plugin.getConfig().getString("database.timezone", "+00:00");
            apiPort = plugin.getConfig().getInt("api.port", 5003);
            connectionTimeout = plugin.getConfig().getInt("api.connection_timeout", 5000);
            readTimeout = plugin.getConfig().getInt("api.read_timeout", 5000);
        }
        
        // Create .env content
        StringBuilder envContent = new StringBuilder();
        envContent.append("# Auto-generated from config.yml - DO NOT EDIT MANUALLY!\n");
        envContent.append("# Make changes in config.yml and run /parkour reload\n\n");
        envContent.append("# Server Port\n");
        envContent.append("PORT=").append(apiPort).append("\n\n");
        envContent.append("# Database Configuration\n");
        envContent.append("DB_HOST=").append(host).append("\n");
        envContent.append("DB_PORT=").append(port).append("\n");
        envContent.append("DB_USER=").append(username).append("\n");
        envContent.append("DB_PASSWORD=").append(password).append("\n");
        envContent.append("DB_NAME=").append(database).append("\n");
        envContent.append("DB_CHARSET=").append(charset).append("\n");
        envContent.append("DB_TIMEZONE=").append(timezone).append("\n");
        envContent.append("DB_ACQUIRE_TIMEOUT=").append(connectionTimeout).append("\n");
        envContent.append("DB_TIMEOUT=").append(readTimeout).append("\n");
        envContent.append("DB_RECONNECT=true\n");
        
        Files.write(envFile.toPath(), envContent.toString().getBytes());
        if (enableLogging) plugin.getLogger().info(".env generated successfully!");
    }
    
    private void createPackageJson(File packageJson) throws IOException {
        String content = "{\n" +
            "  \"name\": \"parkour-api\",\n" +
            "  \"version\": \"" + plugin.getDescription().getVersion() + ".0\",\n" +
            "  \"main\": \"server.js\",\n" +
            "  \"dependencies\": {\n" +
            "    \"dotenv\": \"^16.0.3\",\n" +
            "    \"express\": \"^4.18.2\",\n" +
            "    \"mysql2\": \"^3.6.0\"\n" +
            "  }\n" +
            "}";
        Files.write(packageJson.toPath(), content.getBytes());
    }
    
    /**
     * Locates Node.js, downloading a portable version if needed
     */
    private boolean setupNode() {
        try {
            // Check if system Node.js exists
            try {
                Process testProcess = Runtime.getRuntime().exec("node --version");
                testProcess.waitFor(5, TimeUnit.SECONDS);
                if (testProcess.exitValue() == 0) {
                    nodeExecutablePath = "node";
                    return true;
                }
            } catch (Exception e) {
                // Continue with portable installation
            }
            
            // Detect OS; the Windows archive keeps node.exe at its top, the others in bin/
            String os = System.getProperty("os.name").toLowerCase();
            String nodeExeName = os.contains("win") ? "node.exe" : "bin/node";
            
            // Check if portable version is present
            File nodeExe = new File(nodeFolder, nodeExeName);
            if (nodeExe.exists() && nodeExe.canExecute()) {
                nodeExecutablePath = nodeExe.getAbsolutePath();
                return true;
            }
            
            // Download portable version
            plugin.getLogger().info("Node.js not found. Downloading portable version...");
            if (!installPortableNode()) {
                plugin.getLogger().severe("Error downloading and installing Node.js!");
                return false;
            }
            
            nodeExe = new File(nodeFolder, nodeExeName);
            if (nodeExe.exists() && nodeExe.canExecute()) {
                nodeExecutablePath = nodeExe.getAbsolutePath();
                return true;
            } else {
                plugin.getLogger().severe("Node.js executable not found after installation!");
                return false;
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error setting up Node.js: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Downloads and extracts portable Node.js version
     */
    private boolean installPortableNode() {
        String os = System.getProperty("os.name").toLowerCase();
        String nodeVersion = "v20.18.0";
        String nodeUrl;
        String fileExtension;
        
        if (os.contains("win")) {
            nodeUrl = "https://nodejs.org/dist/" + nodeVersion + "/node-" + nodeVersion + "-win-x64.zip";
            fileExtension = ".zip";
        } else if (os.contains("linux")) {
            nodeUrl = "https://nodejs.org/dist/" + nodeVersion + "/node-" + nodeVersion + "-linux-x64.tar.gz";
            fileExtension = ".tar.gz";
        } else {
            plugin.getLogger().severe("Unsupported OS: " + os);
            return false;
        }
        
        String fileName = "node-" + nodeVersion + fileExtension;
        File downloadFile = new File(nodeFolder, fileName);
        
        // IMPORTANT: Clean old Node folder first
        if (nodeFolder.exists()) {
            plugin.getLogger().info("Cleaning existing Node folder...");
            deleteDirectory(nodeFolder);
        }
        
        nodeFolder.mkdirs();
        
        try {
            // Download file
            plugin.getLogger().info("Downloading " + nodeUrl + "...");
            URL url = new URL(nodeUrl);
            try (InputStream in = url.openStream()) {
                Files.copy(in, downloadFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            plugin.getLogger().info("Download complete. File size: " + (downloadFile.length() / 1024 / 1024) + " MB");
            
            // Extract archive
            plugin.getLogger().info("Extracting " + fileName + "...");
            if (os.contains("win")) {
                extractZip(downloadFile, nodeFolder);
            } else {
                extractTarGz(downloadFile, nodeFolder);
            }
            
            // Delete archive
            if (downloadFile.exists()) {
                downloadFile.delete();
                plugin.getLogger().info("Download archive deleted.");
            }
            
            // Mark binaries as executable (Unix)
            File nodeBin = new File(nodeFolder, "bin/node");
            File npmBin = new File(nodeFolder, "bin/npm");
            File npxBin = new File(nodeFolder, "bin/npx");
            
            if (nodeBin.exists()) {
                nodeBin.setExecutable(true);
                plugin.getLogger().info("node executable marked: " + nodeBin.getAbsolutePath());
            }
            if (npmBin.exists()) {
                npmBin.setExecutable(true);
                plugin.getLogger().info("npm executable marked: " + npmBin.getAbsolutePath());
            }
            if (npxBin.exists()) {
                npxBin.setExecutable(true);
            }
            
            // Verify extraction (npm lies in lib/, on Windows in node_modules/)
            File libDir = new File(nodeFolder, os.contains("win") ? "node_modules" : "lib");
            if (!libDir.exists()) {
                plugin.getLogger().severe("ERROR: " + libDir.getName() + "/ directory is missing after extraction!");
                plugin.getLogger().severe("Extraction was incomplete. Trying again...");
                return false;
            }
            
            plugin.getLogger().info("Node.js downloaded and extracted successfully!");
            plugin.getLogger().info("Directory structure:");
            listDirectory(nodeFolder, 0);
            
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error installing portable Node.js: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Recursively deletes a folder
     */
    private void deleteDirectory(File directory) {
        if (!directory.exists()) {
            return;
        }
        
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }
    
    /**
     * Extracts ZIP archive
     */
    private void extractZip(File zipFile, File destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File newFile = new File(destDir, entry.getName().replaceFirst("^[^/]+/", ""));
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    newFile.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Extracts TAR.GZ archive (Apache Commons Compress)
     */
    private void extractTarGz(File tarGzFile, File destDir) throws IOException {
        plugin.getLogger().info("Extracting " + tarGzFile.getName() + " to " + destDir.getAbsolutePath());
        
        int fileCount = 0;
        try (
            InputStream fi = new FileInputStream(tarGzFile);
            BufferedInputStream bi = new BufferedInputStream(fi);
            GzipCompressorInputStream gzi = new GzipCompressorInputStream(bi);
            TarArchiveInputStream tais = new TarArchiveInputStream(gzi)
        ) {
            TarArchiveEntry entry;
            while ((entry = tais.getNextTarEntry()) != null) {
                if (!tais.canReadEntryData(entry)) {
                    plugin.getLogger().warning("Cannot read entry data: " + entry.getName());
                    continue;
                }
                
                String entryName = entry.getName();
                
                // Remove first path component (e.g. "node-v20.18.0-linux-x64/")
                int firstSlash = entryName.indexOf('/');
                if (firstSlash > 0 && firstSlash < entryName.length() - 1) {
                    entryName = entryName.substring(firstSlash + 1);
                } else if (firstSlash == entryName.length() - 1 || firstSlash == -1) {
                    // Skip root folder itself
                    continue;
                }
                
                if (entryName.isEmpty()) {
                    continue;
                }
                
                Path path = destDir.toPath().resolve(entryName);
                
                // Handle symlinks
                if (entry.isSymbolicLink()) {
                    String linkTarget = entry.getLinkName();
                    
                    // Delete old path if exists
                    if (Files.exists(path)) {
                        Files.delete(path);
                    }
                    
                    try {
                        if (linkTarget.startsWith("/") || linkTarget.startsWith("..")) {
                            // Normalize the target and store it relative to the link's folder
                            Path targetPath = path.getParent().resolve(linkTarget).normalize();
                            Files.createSymbolicLink(path, path.getParent().relativize(targetPath));
                        } else {
                            // Simple relative symlink
                            Files.createSymbolicLink(path, Path.of(linkTarget));
                        }
                        fileCount++;
                    } catch (Exception e) {
                        plugin.getLogger().fine("Symlink skipped: " + path + " -> " + linkTarget + " (" + e.getMessage() + ")");
                    }
                    continue;
                }
                
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    try (OutputStream o = Files.newOutputStream(path)) {
                        IOUtils.copy(tais, o);
                    }
                    
                    // Set executable permissions (important!)
                    String fileName = path.getFileName().toString();
                    if (fileName.equals("node") || fileName.equals("npm") || fileName.equals("npx") || 
                        fileName.equals("corepack") || (entry.getMode() & 0100) != 0) {
                        path.toFile().setExecutable(true);
                    }
                    fileCount++;
                    
                    if (fileCount % 100 == 0) {
                        plugin.getLogger().fine("Extracted: " + fileCount + " files...");
                    }
                }
            }
        }
        
        plugin.getLogger().info("Successfully extracted " + fileCount + " files/directories");
    }
    
    /**
     * Installs npm dependencies
     */
    private boolean installDependencies() {
        try {
            File nodeModules = new File(apiFolder, "node_modules");
            
            // If node_modules already exists, skip installation
            if (nodeModules.exists() && nodeModules.isDirectory()) {
                if (enableLogging) plugin.getLogger().info("Dependencies already installed.");
                return true;
            }
            
            if (enableLogging) {
                plugin.getLogger().info("Installing NPM dependencies...");
                plugin.getLogger().info("This may take a while on first startup...");
            }
            
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(apiFolder);
            
            String os = System.getProperty("os.name").toLowerCase();
            
            if ("node".equals(nodeExecutablePath)) {
                // Node.js from the PATH: its own npm from the PATH installs
                pb.command(os.contains("win") ? "npm.cmd" : "npm", "install");
            } else if (os.contains("win")) {
                // Windows: use npm.cmd directly, at the top of the portable folder
                String npmPath = new File(nodeFolder, "npm.cmd").getAbsolutePath();
                pb.command(npmPath, "install");
            } else {
                // Portable Node.js on Linux/Mac: use npm-cli.js with full Node path
                // NPM needs the full structure in lib/node_modules/npm/
                File npmCliJs = new File(nodeFolder, "lib/node_modules/npm/bin/npm-cli.js");
                
                if (!npmCliJs.exists()) {
                    plugin.getLogger().severe("npm-cli.js not found: " + npmCliJs.getAbsolutePath());
                    plugin.getLogger().severe("Directory structure:");
                    listDirectory(new File(nodeFolder, "lib"), 0);
                    return false;
                }
                
                plugin.getLogger().info("Using: " + nodeExecutablePath + " " + npmCliJs.getAbsolutePath());
                pb.command(nodeExecutablePath, npmCliJs.getAbsolutePath(), "install");
                
                // Set environment for NPM
                Map<String, String> env = pb.environment();
                env.put("NODE_PATH", new File(nodeFolder, "lib/node_modules").getAbsolutePath());
            }
            
            pb.redirectErrorStream(true);
            
            Process process = pb.start();
            
            // Read and log npm output in a separate thread, so the timeout below applies
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (enableLogging) plugin.getLogger().info("[NPM] " + line);
                    }
                } catch (IOException e) {
                    // Stream closed when npm ended or was stopped
                }
            }, "NPM-Output").start();
            
            boolean finished = process.waitFor(300, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                plugin.getLogger().severe("NPM install timed out!");
                return false;
            }
            
            if (process.exitValue() != 0) {
                plugin.getLogger().severe("NPM install failed with exit code " + process.exitValue());
                return false;
            }
            
            if (enableLogging) plugin.getLogger().info("NPM dependencies installed successfully!");
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error installing dependencies: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * List directory contents (for debugging)
     */
    private void listDirectory(File dir, int depth) {
        if (depth > 3) return; // Limit depth
        
        File[] files = dir.listFiles();
        if (files == null) return;
        
        String indent = "  ".repeat(depth);
        for (File file : files) {
            if (file.isDirectory()) {
                plugin.getLogger().info(indent + "[DIR] " + file.getName());
                listDirectory(file, depth + 1);
            } else {
                String exec = file.canExecute() ? " [executable]" : "";
                plugin.getLogger().info(indent + file.getName() + exec);
            }
        }
    }
    
    /**
     * Checks if a port is available
     */
    private boolean isPortAvailable(int port) {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Kills old Node.js processes (cross-platform)
     */
    private void killExistingNodeProcesses() {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            ProcessBuilder pb;
            
            if (os.contains("win")) {
                // Windows: taskkill
                pb = new ProcessBuilder("cmd.exe", "/c", "for /f \"tokens=2\" %a in ('tasklist ^| findstr node.exe') do taskkill /F /PID %a");
            } else {
                // Linux/Mac: pkill, only the node running this plugin's own server.js
                String serverJs = new File(apiFolder, "server.js").getAbsolutePath();
                pb = new ProcessBuilder("pkill", "-f", "node.*" + serverJs.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0"));
            }
            
            Process process = pb.start();
            process.waitFor(5, TimeUnit.SECONDS);
            
            plugin.getLogger().info("Old Node.js processes were terminated.");
            Thread.sleep(1000); // Wait for processes to fully terminate
            
        } catch (Exception e) {
            plugin.getLogger().warning("Could not stop old processes: " + e.getMessage());
        }
    }
    
    /**
     * Starts the Node.js process
     */
    private boolean startNodeProcess() {
        try {
            int port = getPortFromConfig();
            
            // Check if port is already in use
            if (!isPortAvailable(port)) {
                plugin.getLogger().warning("Port " + port + " is already in use!");
                if (enableLogging) plugin.getLogger().info("Trying to stop old Node.js processes...");
                
                killExistingNodeProcesses();
                
                // Check again
                if (!isPortAvailable(port)) {
                    plugin.getLogger().severe("Port " + port + " is still in use!");
                    plugin.getLogger().severe("Change the port in config.yml or stop it manually: sudo lsof -i :" + port);
                    return false;
                }
            }
            
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(apiFolder);
            
            File serverJs = new File(apiFolder, "server.js");
            pb.command(nodeExecutablePath, serverJs.getAbsolutePath());
            
            pb.redirectErrorStream(true);
            
            nodeProcess = pb.start();
            
            // Monitor output in separate thread
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(nodeProcess.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (enableLogging) plugin.getLogger().info("[NodeAPI] " + line);
                    }
                } catch (IOException e) {
                    // Stream closed - only log if unexpected
                    if (isRunning && enableLogging) {
                        plugin.getLogger().warning("API output stream closed: " + e.getMessage());
                    }
                }
            }, "NodeAPI-Output").start();
            
            // Wait a bit for process to start
            Thread.sleep(2000);
            
            if (nodeProcess.isAlive()) {
                return true;
            } else {
                plugin.getLogger().severe("Node.js process could not be started!");
                return false;
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error starting Node.js process: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Waits until the API is available
     */
    private boolean waitForAPI() {
        int port = getPortFromConfig();
        String healthCheckUrl = "http://localhost:" + port + "/api/parkour/leaderboard?limit=1";
        int maxAttempts = 15;
        int attempt = 0;
        
        if (enableLogging) plugin.getLogger().info("Waiting for API availability on port " + port + "...");
        
        while (attempt < maxAttempts) {
            try {
                URL url = new URL(healthCheckUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                
                if (responseCode == 200) {
                    if (enableLogging) plugin.getLogger().info("API is ready on port " + port + "!");
                    return true;
                }
            } catch (Exception e) {
                // API not yet available, continue waiting
            }
            
            attempt++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        
        // API didn't respond within the attempts
        if (enableLogging) {
            plugin.getLogger().warning("API did not respond after " + maxAttempts + " attempts on port " + port + ".");
            plugin.getLogger().warning("The API may still be running. Check with /parkour apistatus");
        }
        return false;
    }
    
    /**
     * Returns the API base URL
     */
    public String getApiBaseUrl() {
        int port = getPortFromEnv();
        return "http://localhost:" + port + "/api/parkour";
    }
    
    /**
     * Reads port from .env file
     */
    private int getPortFromEnv() {
        try {
            File envFile = new File(apiFolder, ".env");
            if (envFile.exists()) {
                BufferedReader reader = new BufferedReader(new java.io.FileReader(envFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("PORT=")) {
                        reader.close();
                        return Integer.parseInt(line.substring(5).trim());
                    }
                }
                reader.close();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read port from .env: " + e.getMessage());
        }
        return 5003; // Default port
    }
    
    /**
     * Stops the Node.js process
     */
    public void stopAPI() {
        if (nodeProcess != null && nodeProcess.isAlive()) {
            if (enableLogging) plugin.getLogger().info("Stopping Node.js API...");
            
            isRunning = false;
            
            // destroy() instead of destroyForcibly() - gives process time to clean up
            nodeProcess.destroy();
            
            try {
                // Wait a bit for graceful shutdown
                boolean terminated = nodeProcess.waitFor(5, TimeUnit.SECONDS);
                
                // If still alive after 5 seconds, force kill
                if (!terminated) {
                    if (enableLogging) plugin.getLogger().warning("API not responding, force kill...");
                    nodeProcess.destroyForcibly();
                    nodeProcess.waitFor(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                nodeProcess.destroyForcibly();
            }
            
            if (enableLogging) plugin.getLogger().info("Node.js API stopped.");
        }
    }
    
    /**
     * Checks if the API is running
     */
    public boolean isRunning() {
        return isRunning && nodeProcess != null && nodeProcess.isAlive();
    }
    
    /**
     * Get port from config.yml
     */
    private int getPortFromConfig() {
        org.meltevan.parkour.ConfigManager configManager = null;
        if (plugin instanceof org.meltevan.parkour.Parkour) {
            configManager = ((org.meltevan.parkour.Parkour)plugin).getConfigManager();
        }
        
        if (configManager != null) {
            return configManager.getApiPort();
        } else {
            return plugin.getConfig().getInt("api.port", 5003);
        }
    }
}
