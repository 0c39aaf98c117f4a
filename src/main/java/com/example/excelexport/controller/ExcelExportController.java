/*
 * Serves the Excel export endpoint. It takes a JSON request body, logs its contents, hands the
 * whole request to ExcelExportService for the workbook bytes, stores them through
 * FileStorageService and answers with a relative download link. The steps run in a fixed order:
 * save needs the generated bytes, and getDownloadUrl needs the relative path that save returns.
 * Any exception from generation or storage propagates out of the handler, so nothing is stored
 * when generation fails.
 */
package com.example.excelexport.controller;

import com.example.excelexport.model.ExcelExportRequest;
import com.example.excelexport.model.ExportResult;
import com.example.excelexport.service.ExcelExportService;
import com.example.excelexport.service.FileStorageService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Excel导出REST控制器
 * <p>
 * 接收JSON参数，调用 ExcelExportService 生成Excel，并返回下载链接。
 * </p>
 *
 * <h3>接口：POST /api/excel/export</h3>
 */
@RestController
@RequestMapping("/api/excel")
public class ExcelExportController {

    private static final Logger log = LoggerFactory.getLogger(ExcelExportController.class);

    private final ExcelExportService excelExportService;
    private final FileStorageService fileStorageService;

    /**
     * Both services arrive by constructor injection, so the fields are set once and never
     * reassigned.
     */
    public ExcelExportController(ExcelExportService excelExportService,
                                 FileStorageService fileStorageService) {
        this.excelExportService = excelExportService;
        this.fileStorageService = fileStorageService;
    }

    /**
     * 导出Excel
     *
     * @param request Excel导出请求参数
     * @return 导出结果（含下载链接）
     */
    @PostMapping(value = "/export", produces = MediaType.APPLICATION_JSON_VALUE)
    public ExportResult exportExcel(@RequestBody ExcelExportRequest request) throws Exception {
        String filename = request.getFileName();
        // The default name only decides the stored file's extension and the name in the response.
        // The request object is left unchanged, so the service still sees the original value.
        if (filename == null || filename.isBlank()) {
            filename = "export.xlsx";
        }

        // 记录请求参数，方便排查
        log.info("========== 收到Excel导出请求 ==========");
        log.info("sheetName: {}", request.getSheetName());
        log.info("fileName: {}", filename);
        log.info("titles: {}", request.getTitles());
        log.info("headers({}): {}", request.getHeaders() != null ? request.getHeaders().size() : 0, request.getHeaders());
        log.info("fields({}): {}", request.getFields() != null ? request.getFields().size() : 0, request.getFields());
        if (request.getData() != null) {
            log.info("data count: {}", request.getData().size());
            // Every data row is written to the log at info level, so log volume grows with the row
            // count.
            for (int i = 0; i < request.getData().size(); i++) {
                log.info("  data[{}]: {}", i, request.getData().get(i));
            }
        } else {
            log.info("data: null");
        }
        log.info("==================================");

        // 1. 生成Excel字节数组
        byte[] excelBytes = excelExportService.exportExcel(request);

        // 2. 保存文件到本地
        String relativePath = fileStorageService.save(excelBytes, filename);

        // 3. 构建下载链接
        String downloadUrl = fileStorageService.getDownloadUrl(relativePath);

        log.info("Excel导出完成, 下载链接: {}", downloadUrl);

        // 4. 返回导出结果
        return new ExportResult(downloadUrl, filename, excelBytes.length);
    }
}
