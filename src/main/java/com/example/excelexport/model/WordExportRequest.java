/*
 * Holds the body of a Word export: a .docx template fetched from templateUrl, text replacements
 * for its placeholders, and rows to add to its tables. Each TableRowsDef picks one table, by a
 * marker cell or by position, and supplies the rows for it.
 */
package com.example.excelexport.model;

import java.util.List;
import java.util.Map;

/**
 * Word导出请求参数
 */
public class WordExportRequest {

    /** 模板下载地址（.docx） */
    private String templateUrl;

    /** 文件名（含后缀） */
    private String fileName;

    /** 静态文本替换：{{key}} → value */
    private Map<String, String> replacements;

    /** 动态表格行定义 */
    private List<TableRowsDef> tableRows;

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, String> getReplacements() {
        return replacements;
    }

    public void setReplacements(Map<String, String> replacements) {
        this.replacements = replacements;
    }

    public List<TableRowsDef> getTableRows() {
        return tableRows;
    }

    public void setTableRows(List<TableRowsDef> tableRows) {
        this.tableRows = tableRows;
    }

    /**
     * 动态表格行定义：按 tableMarker（{{$table_xxx}}）或 tableIndex 定位表格
     */
    public static class TableRowsDef {

        /** 表格标记名，对应模板中的 {{$table_xxx}} */
        private String tableMarker;

        /** 表格在文档中的索引（备用） */
        private Integer tableIndex;

        /** 数据行，每行为各单元格文本 */
        private List<List<String>> rows;

        /**
         * Given without prefix or braces: items targets the table whose cell holds
         * {{$table_items}}, and that marker text is emptied in the output.
         */
        public String getTableMarker() {
            return tableMarker;
        }

        public void setTableMarker(String tableMarker) {
            this.tableMarker = tableMarker;
        }

        /**
         * Zero-based: 1 targets the second table; an index past the end, such as 5 with two
         * tables, changes nothing.
         */
        public Integer getTableIndex() {
            return tableIndex;
        }

        public void setTableIndex(Integer tableIndex) {
            this.tableIndex = tableIndex;
        }

        public List<List<String>> getRows() {
            return rows;
        }

        public void setRows(List<List<String>> rows) {
            this.rows = rows;
        }
    }
}
