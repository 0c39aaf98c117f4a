/*
 * Builds an .xlsx workbook in memory from an export request and returns its bytes. One running row
 * index writes the sections top-down: optional title rows, a single header row, then one row per
 * data map, each section starting right after the previous one. Bad input is rejected with
 * IllegalArgumentException before a workbook is created.
 */
package com.example.excelexport.service;

import com.example.excelexport.model.ExcelExportRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Excel导出服务（基于 Apache POI XSSF）
 * <p>
 * 按请求参数动态生成单个工作表：标题行（跨列合并）、列头行、数据行。
 * </p>
 */
@Service
public class ExcelExportService {

    private static final Logger log = LoggerFactory.getLogger(ExcelExportService.class);

    /**
     * Headers and fields are never compared in size: title merges and the header row use
     * headers.size(), while data rows use fields.size().
     */
    public byte[] exportExcel(ExcelExportRequest request) throws IOException {
        List<String> headers = request.getHeaders();
        List<String> fields = request.getFields();
        if (headers == null || headers.isEmpty()) {
            throw new IllegalArgumentException("列头（headers）不能为空");
        }
        if (fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException("字段（fields）不能为空");
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            String sheetName = request.getSheetName();
            // A null or blank sheet name falls back to the default name POI generates.
            Sheet sheet = (sheetName == null || sheetName.isBlank())
                    ? workbook.createSheet() : workbook.createSheet(sheetName);
            int rowIdx = 0;

            // 1. 标题行：文本写在首格，多列时跨列头合并
            if (request.getTitles() != null) {
                for (String title : request.getTitles()) {
                    sheet.createRow(rowIdx).createCell(0).setCellValue(title);
                    // A merged region needs at least two cells; with three headers the first title
                    // merges columns 0 to 2, that is A1:C1.
                    if (headers.size() > 1) {
                        sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx, 0, headers.size() - 1));
                    }
                    rowIdx++;
                }
            }

            // 2. 列头行
            Row headerRow = sheet.createRow(rowIdx++);
            for (int i = 0; i < headers.size(); i++) {
                headerRow.createCell(i).setCellValue(headers.get(i));
            }

            // 3. 数据行：按 fields 取值，数字写为数值单元格，缺失或 null 留空
            if (request.getData() != null) {
                for (Map<String, Object> item : request.getData()) {
                    Row row = sheet.createRow(rowIdx++);
                    for (int i = 0; i < fields.size(); i++) {
                        // The cell is created even when the value is missing or null, so it exists
                        // as a BLANK cell.
                        Cell cell = row.createCell(i);
                        Object value = item.get(fields.get(i));
                        // Every Number, integers included, is stored as a double numeric cell, so
                        // 2 is read back as 2.0; other values are written via toString.
                        if (value instanceof Number) {
                            cell.setCellValue(((Number) value).doubleValue());
                        } else if (value != null) {
                            cell.setCellValue(value.toString());
                        }
                    }
                }
            }
            // rowIdx now equals the row count: one title, one header and two data rows give 4.
            log.info("Excel生成完成: sheet={}, 共 {} 行", sheet.getSheetName(), rowIdx);

            // The bytes must be written before try-with-resources closes the workbook.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            workbook.write(baos);
            return baos.toByteArray();
        }
    }
}
