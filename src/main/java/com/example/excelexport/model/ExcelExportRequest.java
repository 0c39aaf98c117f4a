/*
 * Holds the deserialized body of an Excel export; headers and fields pair up by position, so
 * column i shows headers[i] above the value each row map stores under fields[i].
 */
package com.example.excelexport.model;

import java.util.List;
import java.util.Map;

/**
 * Excel导出请求参数
 */
public class ExcelExportRequest {

    /** 工作表名称 */
    private String sheetName;

    /** 文件名（含后缀） */
    private String fileName;

    /** 标题行，每项一行 */
    private List<String> titles;

    /** 列头 */
    private List<String> headers;

    /** 每列对应数据项中的字段名 */
    private List<String> fields;

    /** 数据行，每个Map为一行 */
    private List<Map<String, Object>> data;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * May be null, in which case the service writes no title rows and the header lands on the
     * first row.
     */
    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    /**
     * Must be non-empty; each data row gets fields.size() cells, so if this list is shorter than
     * headers, the extra header columns get no data cells.
     */
    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
