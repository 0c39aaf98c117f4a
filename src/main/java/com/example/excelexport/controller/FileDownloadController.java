/*
 * Serves stored export files as downloads. The two path segments are joined into a relative path,
 * and FileStorageService.loadAsResource resolves it. The resource comes back as an octet-stream
 * body marked as an attachment. Failures from loading, such as a missing file or a path leaving
 * the storage root, are not caught here and leave the handler as exceptions.
 */
package com.example.excelexport.controller;

import com.example.excelexport.service.FileStorageService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件下载REST控制器
 * <p>
 * 按导出接口返回的下载链接，读取本地存储的文件并以附件形式返回。
 * </p>
 *
 * <h3>接口：GET /api/files/{dateDir}/{fileName}</h3>
 */
@RestController
@RequestMapping("/api/files")
public class FileDownloadController {

    private static final Logger log = LoggerFactory.getLogger(FileDownloadController.class);

    private final FileStorageService fileStorageService;

    public FileDownloadController(FileStorageService fileStorageService) {
        this.fileStorageService = fileStorageService;
    }

    /**
     * 下载文件
     *
     * @param dateDir  日期目录（yyyyMMdd）
     * @param fileName 文件名（含后缀）
     * @return 文件附件
     */
    @GetMapping("/{dateDir}/{fileName:.+}")
    public ResponseEntity<Resource> download(@PathVariable String dateDir, @PathVariable String fileName) {
        // The {fileName:.+} pattern keeps dots in fileName, so 20240101 and a.xlsx form
        // 20240101/a.xlsx with the extension intact.
        String relativePath = dateDir + "/" + fileName;
        log.info("收到文件下载请求: {}", relativePath);
        Resource resource = fileStorageService.loadAsResource(relativePath);
        // Only fileName goes into the header, so the client saves the file under that name without
        // the date directory.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName).build().toString())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }
}
