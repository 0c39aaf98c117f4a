/*
 * Serves the Word export endpoint. It logs a summary of the request, asks WordExportService to
 * build a document from a downloaded template, stores the bytes via FileStorageService and returns
 * a relative download link. Generation runs before the file name is chosen, so an invalid request
 * such as a blank templateUrl fails before anything is written to disk. Storage needs the bytes
 * and the link needs the path returned by save, so the steps must stay in this order.
 */
package com.example.excelexport.controller;

import com.example.excelexport.model.ExportResult;
import com.example.excelexport.model.WordExportRequest;
import com.example.excelexport.service.FileStorageService;
import com.example.excelexport.service.WordExportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Word导出REST控制器
 * <p>
 * 接收JSON参数，基于Apache POI XWPF将占位符 {{key}} 替换为实际内容，
 * 生成Word文档并返回下载链接（支持 .docx 格式）。
 * </p>
 *
 * <h3>接口：POST /api/word/export</h3>
 */
@RestController
@RequestMapping("/api/word")
public class WordExportController {

    private static final Logger log = LoggerFactory.getLogger(WordExportController.class);

    private final WordExportService wordExportService;
    private final FileStorageService fileStorageService;

    /**
     * Both services arrive by constructor injection and are never reassigned.
     */
    public WordExportController(WordExportService wordExportService,
                                 FileStorageService fileStorageService) {
        this.wordExportService = wordExportService;
        this.fileStorageService = fileStorageService;
    }

    /**
     * 导出Word文档
     *
     * @param request Word导出请求参数
     * @return 导出结果（含下载链接）
     */
    @PostMapping(value = "/export", produces = MediaType.APPLICATION_JSON_VALUE)
    public ExportResult exportWord(@RequestBody WordExportRequest request) throws Exception {
        // 记录请求参数，方便排查
        log.info("========== 收到Word导出请求 ==========");
        log.info("templateUrl: {}", request.getTemplateUrl());
        log.info("fileName: {}", request.getFileName());
        log.info("replacements({}): {}", request.getReplacements() != null ? request.getReplacements().size() : 0, request.getReplacements());
        if (request.getTableRows() != null) {
            log.info("tableRows count: {}", request.getTableRows().size());
            for (int i = 0; i < request.getTableRows().size(); i++) {
                // Only each definition's marker, index and row count are logged, not the row
                // contents. A missing marker or index is shown as "(none)".
                WordExportRequest.TableRowsDef def = request.getTableRows().get(i);
                String marker = def.getTableMarker() != null ? def.getTableMarker() : "(none)";
                Integer idx = def.getTableIndex();
                log.info("  tableRows[{}]: tableMarker={}, tableIndex={}, rows={}", i, marker, idx != null ? idx : "(none)", def.getRows() != null ? def.getRows().size() : 0);
            }
        } else {
            log.info("tableRows: null");
        }
        log.info("=====================================");

        // 1. 生成Word文档字节数组
        byte[] docBytes = wordExportService.exportWord(request);

        // 2. 确定文件名
        String filename = request.getFileName();
        // A missing or blank name falls back to report.docx. The name is not checked for a .docx
        // ending, so a requested "a.pdf" makes save store the file with a .pdf extension.
        if (filename == null || filename.isBlank()) {
            filename = "report.docx";
        }

        // 3. 保存文件到本地
        String relativePath = fileStorageService.save(docBytes, filename);

        // 4. 构建下载链接
        String downloadUrl = fileStorageService.getDownloadUrl(relativePath);

        log.info("Word导出完成, 下载链接: {}", downloadUrl);

        // 5. 返回导出结果
        return new ExportResult(downloadUrl, filename, docBytes.length);
    }
}
