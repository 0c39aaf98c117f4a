/*
 * Writes generated file bytes into a configurable local directory and maps stored files to
 * download paths. init must run first because it fixes the absolute root used by both save and
 * loadAsResource. save places each file in a per-day subdirectory under a random name that keeps
 * only the original extension. It returns the relative path that getDownloadUrl and loadAsResource
 * accept.
 */
package com.example.excelexport.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * 文件存储服务
 * <p>
 * 负责将生成的文件字节数组保存到应用服务器本地目录，
 * 并返回可供HTTP下载的相对路径。
 * </p>
 * <p>
 * 存储目录结构：按日期（yyyyMMdd）建子目录，文件名为 UUID 加原始后缀。
 * </p>
 */
@Service
public class FileStorageService {

    private static final Logger log = LoggerFactory.getLogger(FileStorageService.class);

    @Value("${export.storage.dir:./exported-files}")
    private String storageDir;

    private Path storagePath;

    @PostConstruct
    public void init() throws IOException {
        // The root is made absolute and normalized so the startsWith containment check in
        // loadAsResource compares against a canonical root. createDirectories does nothing if the
        // folder already exists.
        storagePath = Paths.get(storageDir).toAbsolutePath().normalize();
        Files.createDirectories(storagePath);
        log.info("导出文件存储目录: {}", storagePath);
    }

    /**
     * 保存文件到本地，返回相对存储路径（相对于 storageDir）
     *
     * @param content          文件字节数组
     * @param originalFileName 原始文件名（含后缀）
     * @return 相对存储路径，如 "yyyyMMdd/uuid.xlsx"
     */
    public String save(byte[] content, String originalFileName) throws IOException {
        // 按日期建子目录
        String dateDir = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path datePath = storagePath.resolve(dateDir);
        Files.createDirectories(datePath);

        // 生成唯一文件名（保留原始后缀）
        String ext = "";
        if (originalFileName != null && originalFileName.contains(".")) {
            // Only the part from the last dot is kept: "report.final.xlsx" gives ".xlsx", and a
            // name without a dot gives no extension.
            ext = originalFileName.substring(originalFileName.lastIndexOf("."));
        }
        // 后缀中不允许出现路径分隔符，防止跳出存储目录
        if (ext.contains("/") || ext.contains("\\")) {
            // For example, "a.b/c" yields "./c", which is dropped, so the file gets no extension
            // instead of a nested path.
            ext = "";
        }
        // A random UUID with its dashes stripped gives 32 hex characters, so saves with the same
        // original name get distinct files.
        String uniqueName = UUID.randomUUID().toString().replace("-", "") + ext;

        Path filePath = datePath.resolve(uniqueName);
        Files.write(filePath, content);

        log.info("文件已保存: {} ({} bytes)", filePath, content.length);

        // 返回相对路径，供下载接口使用
        return dateDir + "/" + uniqueName;
    }

    /**
     * 根据相对路径读取文件，供下载接口使用
     *
     * @param relativePath 相对存储路径
     * @return 文件资源
     */
    public Resource loadAsResource(String relativePath) {
        // Normalizing first collapses "..", so "../x" resolves outside the root and is rejected by
        // the startsWith check.
        Path file = storagePath.resolve(relativePath).normalize();

        // 安全检查：不能跳出存储目录
        if (!file.startsWith(storagePath)) {
            throw new SecurityException("非法路径: " + relativePath);
        }

        Resource resource = new FileSystemResource(file);
        if (!resource.exists()) {
            throw new RuntimeException("文件不存在: " + relativePath);
        }
        return resource;
    }

    /**
     * 获取下载链接（相对URL）
     */
    public String getDownloadUrl(String relativePath) {
        // This only prefixes the path. The result has no scheme or host, so clients resolve it
        // against the server they called.
        return "/api/files/" + relativePath;
    }
}
