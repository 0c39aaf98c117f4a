/*
 * Fills a Word .docx template fetched over HTTP with request data and returns the resulting
 * document bytes. exportWord drives a fixed sequence on one in-memory XWPFDocument. Table rows are
 * expanded first, while the {{$table_xxx}} markers used to find tables are still present. Then
 * {{key}} placeholders are replaced in body, header, footer and table paragraphs, and only then
 * are leftover markers removed. A value wrapped in one color tag such as <red>...</red> is written
 * without the tags and with the run color set.
 */
package com.example.excelexport.service;

import com.example.excelexport.model.WordExportRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Word导出服务（基于 Apache POI XWPF）
 * <p>
 * 支持两种替换方式：
 * <ul>
 *   <li><b>静态文本替换</b>：{{key}} → value，保留原格式</li>
 *   <li><b>动态表格行填充</b>：在指定表格中插入行数据，单元格支持 &lt;color&gt;内容&lt;/color&gt; 染色</li>
 * </ul>
 * </p>
 *
 * <h3>染色规则</h3>
 * <p>内容如果写成 <code>&lt;red&gt;文本&lt;/red&gt;</code>，
 * 渲染后该文本会变成红色。支持 red / blue / green / brown 四种颜色。</p>
 */
@Service
public class WordExportService {

    private static final Logger log = LoggerFactory.getLogger(WordExportService.class);

    /** 颜色标签匹配：&lt;颜色&gt;内容&lt;/颜色&gt; */
    private static final Pattern COLOR_TAG_PATTERN = Pattern.compile("^<(red|blue|green|brown)>(.*)</(red|blue|green|brown)>$");

    /** 允许下载模板的主机（逗号分隔）；为空时不限制 */
    @Value("${export.template.allowed-hosts:}")
    private List<String> allowedHosts;

    /**
     * A blank templateUrl is rejected before any network call. Try-with-resources closes the
     * stream and document even when a processing step throws.
     */
    public byte[] exportWord(WordExportRequest request) throws IOException {
        // 1. 从 URL 下载模板
        String templateUrl = request.getTemplateUrl();
        if (templateUrl == null || templateUrl.isBlank()) {
            throw new IllegalArgumentException("模板下载地址（templateUrl）不能为空");
        }
        log.info("正在下载模板: {}", templateUrl);
        byte[] templateBytes = downloadFile(templateUrl);
        log.info("模板下载完成: {} bytes", templateBytes.length);

        // 2. 打开模板文档
        try (InputStream is = new ByteArrayInputStream(templateBytes);
             XWPFDocument doc = new XWPFDocument(is)) {

            // 3. 先处理动态表格行（填充表格数据行，支持染色）
            processDynamicTableRows(doc, request.getTableRows());

            // 4. 再处理文档级别的静态文本替换（段落）
            replaceParagraphs(doc, request.getReplacements());

            // 5. 处理表格中的静态文本替换
            replaceTableCells(doc, request.getReplacements());

            // 6. 清除残留的动态表格标记 {{$table_x}}
            removeTableMarkers(doc);

            // 7. 将结果写入字节数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Serialization happens inside the try block, so the bytes are captured while the
            // document is still open.
            doc.write(baos);
            return baos.toByteArray();
        }
    }

    /**
     * 从 URL 下载模板文件
     */
    private byte[] downloadFile(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        // A host mismatch rejects the request before any connection is opened.
        if (!allowedHosts.isEmpty() && allowedHosts.stream().noneMatch(url.getHost()::equalsIgnoreCase)) {
            throw new IllegalArgumentException("模板下载地址的主机不在允许列表（export.template.allowed-hosts）中: " + url.getHost());
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        // 配置了允许列表时不跟随重定向，以免跳到列表外的主机
        conn.setInstanceFollowRedirects(allowedHosts.isEmpty());

        try {
            int responseCode = conn.getResponseCode();
            // Any status other than exactly 200 is treated as a failure, including other 2xx
            // codes.
            if (responseCode != 200) {
                throw new IOException("下载模板失败, HTTP " + responseCode + " " + conn.getResponseMessage());
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                // The body is copied in 8 KB chunks, and the whole template ends up held in memory
                // as one byte array.
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
            }
            return baos.toByteArray();
        } finally {
            // disconnect runs on both success and failure.
            conn.disconnect();
        }
    }

    // ========== 静态文本替换 ==========

    private void replaceParagraphs(XWPFDocument doc, Map<String, String> replacements) {
        // A null map means no static replacement at all; replaceTableCells has the same guard.
        if (replacements == null) return;

        // 处理文档正文段落
        for (XWPFParagraph para : doc.getParagraphs()) {
            replaceInParagraph(para, replacements);
        }

        // 处理页眉段落
        for (XWPFHeader header : doc.getHeaderList()) {
            // Header and footer paragraphs get the same run-level replacement as body paragraphs.
            // Table cells are handled separately by replaceTableCells.
            for (XWPFParagraph para : header.getParagraphs()) {
                replaceInParagraph(para, replacements);
            }
        }

        // 处理页脚段落
        for (XWPFFooter footer : doc.getFooterList()) {
            for (XWPFParagraph para : footer.getParagraphs()) {
                replaceInParagraph(para, replacements);
            }
        }
    }

    private void replaceInParagraph(XWPFParagraph para, Map<String, String> replacements) {
        List<XWPFRun> runs = para.getRuns();
        // The paragraph text and each run's text are logged at info level for every paragraph
        // visited, table cell paragraphs included.
        log.info("段落完整文本：{}", para.getText());
        // 打印该段落所有run的内容
        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i);
            String text = run.getText(0);
            log.info("run{} 内容：[{}]", i, text);
        }

        // A paragraph with no runs is rebuilt from its getText result into one new run. Blank text
        // is left alone.
        if (runs.isEmpty()) {
            String fullText = para.getText();
            if (fullText == null || fullText.isBlank()) return;
            String replaced = replacePlaceholders(fullText, replacements);
            setRunTextWithColor(null, para, replaced); // null表示新建run，支持颜色解析
            return;
        }
        // The loop iterates over a copy so indexes stay stable while runs are rewritten or
        // emptied.
        List<XWPFRun> runSnapshot = new ArrayList<>(runs);
        for (int i = 0; i < runSnapshot.size(); i++) {
            XWPFRun run = runSnapshot.get(i);
            String originText = run.getText(0);
            if (originText == null || originText.isEmpty()) continue;
            // Word 常把一个占位符拆到相邻的几个 run：把后续 run 的文本并入本 run，直到占位符闭合
            int last = i;
            String joined = originText;
            // The next run is appended while the last '{' lies after the last "}}", meaning a
            // placeholder is still open. For runs "{{na" and "me}}", the last '{' in "{{na" is at
            // 1 and "}}" is absent (-1), so "me}}" is appended. In "{{name}}" the last '{' is at 1
            // and "}}" is at 6, so the loop stops.
            while (joined.lastIndexOf('{') > joined.lastIndexOf("}}") && last + 1 < runSnapshot.size()) {
                String next = runSnapshot.get(++last).getText(0);
                joined += next == null ? "" : next;
            }
            // The merge is committed only if replacement changes the joined text. The absorbed
            // runs are emptied, this run takes the joined text, and i jumps past them. Otherwise
            // the runs stay as they were and only this run's own text is processed.
            if (last > i && !replacePlaceholders(joined, replacements).equals(joined)) {
                for (int k = i + 1; k <= last; k++) {
                    runSnapshot.get(k).setText("", 0);
                }
                originText = joined;
                i = last;
            }
            String newText = replacePlaceholders(originText, replacements);
            // Unchanged runs are not rewritten, so their text and formatting stay untouched.
            if (!originText.equals(newText)) {
                setRunTextWithColor(run, para, newText);
            }
        }
    }

    /**
     * 设置run文本（支持颜色标签解析）
     * @param run 原有run，为null时新建
     * @param para 所属段落
     * @param content 待处理的文本（可能包含颜色标签）
     */
    private void setRunTextWithColor(XWPFRun run, XWPFParagraph para, String content) {
        // Content that is not entirely one tag pair is written literally, tags included.
        Matcher matcher = COLOR_TAG_PATTERN.matcher(content);
        String plainText = content;
        String colorHex = null;
        if (matcher.matches()) {
            String tag = matcher.group(1);
            plainText = matcher.group(2);
            switch (tag) {
                case "red": colorHex = "FF0000"; break;
                case "blue": colorHex = "0000FF"; break;
                case "green": colorHex = "008000"; break;
                case "brown": colorHex = "CD853F"; break;
                default: break;
            }
        }
        // A null run means a new run is appended at the end of the paragraph.
        if (run == null) {
            run = para.createRun();
        }
        run.setText(plainText, 0);
        if (colorHex != null) {
            // Existing run properties and the first color element are reused when present, so only
            // the color value changes and other formatting stays. Without a tag, any existing
            // color is kept.
            CTRPr rPr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
            CTColor color = rPr.sizeOfColorArray() > 0 ? rPr.getColorArray(0) : rPr.addNewColor();
            color.setVal(colorHex);
        }
    }

    // ========== 表格文本替换与动态行填充 ==========

    private void replaceTableCells(XWPFDocument doc, Map<String, String> replacements) {
        if (replacements == null) return;

        int tableIdx = 0;
        for (XWPFTable table : doc.getTables()) {
            for (int ri = 0; ri < table.getRows().size(); ri++) {
                XWPFTableRow row = table.getRow(ri);
                // Each cell paragraph goes through the same run-merging replacement used for body
                // text.
                for (XWPFTableCell cell : row.getTableCells()) {
                    replaceCellText(cell, replacements, tableIdx, ri);
                }
            }
            tableIdx++;
        }
    }

    private void replaceCellText(XWPFTableCell cell, Map<String, String> replacements, int tableIdx, int rowIdx) {
        for (XWPFParagraph para : cell.getParagraphs()) {
            replaceInParagraph(para, replacements);
        }
    }

    /**
     * 动态表格行填充
     * <p>根据 tableRowsDefs 定义，在指定表格中插入数据行。
     * 如果单元格内容写成 &lt;red&gt;文本&lt;/red&gt;，
     * 则自动为该单元格文本染色。</p>
     *
     * <p>匹配方式：</p>
     * <ul>
     *   <li>按 <b>tableMarker</b> 匹配：通过表格内包含的 {@code {{$table_xxx}}} 标记定位目标表格</li>
     *   <li>按 <b>tableIndex</b> 匹配：通过表格在文档中的索引号定位（备用方案）</li>
     * </ul>
     *
     * <p>模板结构：最后一行为模板行（保留格式），前面为已有数据行。
     * 删除模板行 → 在其位置依次插入所有数据行。</p>
     */
    private void processDynamicTableRows(XWPFDocument doc, List<WordExportRequest.TableRowsDef> tableRowsDefs) {
        // Each definition is handled on its own. One that cannot be resolved, or that has no rows,
        // is logged or skipped without failing the export.
        if (tableRowsDefs == null) return;

        // The table list is captured once, so tableIndex counts tables in document order.
        List<XWPFTable> tables = doc.getTables();

        for (WordExportRequest.TableRowsDef def : tableRowsDefs) {
            // 查找目标表格：优先按 tableMarker 匹配，其次按 tableIndex 匹配
            XWPFTable table = null;
            // The marker takes priority. A tableMarker "items" looks for a cell containing
            // "{{$table_items}}", the first matching table wins, and tableIndex is ignored even if
            // set.
            if (def.getTableMarker() != null && !def.getTableMarker().isBlank()) {
                String marker = "{{$table_" + def.getTableMarker() + "}}";
                for (XWPFTable t : tables) {
                    if (tableContainsText(t, marker)) {
                        table = t;
                        break;
                    }
                }
                if (table == null) {
                    log.warn("未找到包含标记 {} 的表格, 跳过", marker);
                    continue;
                }
            } else if (def.getTableIndex() != null) {
                int idx = def.getTableIndex();
                // Valid indexes run from 0 to tables.size() - 1.
                if (idx < 0 || idx >= tables.size()) {
                    log.warn("表格索引 {} 超出范围 (共 {} 个表格), 跳过", idx, tables.size());
                    continue;
                }
                table = tables.get(idx);
            } else {
                log.warn("tableRowsDef 必须指定 tableMarker 或 tableIndex, 跳过");
                continue;
            }

            List<List<String>> dataRows = def.getRows();
            // Null or empty rows leave the table untouched, template row included.
            if (dataRows == null || dataRows.isEmpty()) {
                continue;
            }

            // 获取模板行（最后一行）
            List<XWPFTableRow> rows = table.getRows();
            // The last row is the template. In a table with a header row, one existing data row
            // and the template row, lastRowIdx is 2.
            int lastRowIdx = rows.size() - 1;
            XWPFTableRow templateRow = rows.get(lastRowIdx);
            int colCount = templateRow.getTableCells().size();

            // 备份模板行的 CT
            CTRow templateCtRow = templateRow.getCtRow();

            // 序列化模板行为字节数组，供每个数据行反序列化出独立副本
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // The template is serialized once and parsed once per data row, so each inserted
                // row is an independent XML copy and editing one does not affect another.
                templateCtRow.save(bos);
            } catch (Exception e) {
                throw new RuntimeException("序列化模板行失败", e);
            }
            byte[] rowBytes = bos.toByteArray();

            // 删除模板行
            table.removeRow(lastRowIdx);

            // 填充数据行
            for (int di = 0; di < dataRows.size(); di++) {
                List<String> cellValues = dataRows.get(di);

                // 反序列化新建一行
                CTRow newCtRow;
                try {
                    newCtRow = CTRow.Factory.parse(new ByteArrayInputStream(rowBytes));
                } catch (Exception e) {
                    throw new RuntimeException("反序列化模板行失败", e);
                }

                // 遍历新行中的 cell，替换文本（保留格式）
                List<CTTc> tcList = newCtRow.getTcList();
                // Only as many cells as the template row has are filled. Missing or null values
                // become empty strings, and extra values are ignored.
                for (int ci = 0; ci < Math.min(colCount, tcList.size()); ci++) {
                    String val = (ci < cellValues.size() && cellValues.get(ci) != null)
                            ? cellValues.get(ci) : "";
                    CTTc tc = tcList.get(ci);
                    List<CTP> pList = tc.getPList();
                    // A cell with no paragraph gets a new paragraph and a new run holding the
                    // value.
                    if (pList.isEmpty()) {
                        CTP newP = tc.addNewP();
                        XWPFParagraph cellPara = new XWPFParagraph(newP, table.getBody());
                        setRunTextWithColor(null, cellPara, val);
                    } else {
                        // 复用首段首 run 的格式，只改文本（正确处理颜色）；其余 run 和段落中的模板文本一并移除
                        CTP firstP = pList.get(0);
                        // Extra paragraphs and runs are removed so template text does not remain
                        // beside the new value. The first run keeps its formatting.
                        while (tc.sizeOfPArray() > 1) {
                            tc.removeP(1);
                        }
                        while (firstP.sizeOfRArray() > 1) {
                            firstP.removeR(1);
                        }
                        XWPFParagraph cellPara = new XWPFParagraph(firstP, table.getBody());
                        List<CTR> rList = firstP.getRList();
                        XWPFRun targetRun = null;
                        if (!rList.isEmpty()) {
                            // If the first paragraph has no run, targetRun stays null and
                            // setRunTextWithColor creates one.
                            targetRun = new XWPFRun(rList.get(0), cellPara);
                        }
                        setRunTextWithColor(targetRun, cellPara, val);
                    }
                }

                // 插入行到正确位置（从原模板行位置起依次插入）
                table.getCTTbl().getTrList().add(lastRowIdx + di, newCtRow);
            }
        }
    }

    /**
     * 检查表格中是否包含指定文本
     */
    private boolean tableContainsText(XWPFTable table, String text) {
        // Each cell's full text is checked, so a marker split across runs is still found, but only
        // if it lies within one cell.
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                if (cell.getText().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ========== 工具方法 ==========

    private String replacePlaceholders(String text, Map<String, String> replacements) {
        // Null text or a null map returns the text unchanged.
        if (text == null || replacements == null) return text;
        String result = text;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String placeholder = "{{" + entry.getKey() + "}}";
            // A null value removes the placeholder, replacing it with an empty string.
            String value = entry.getValue() != null ? entry.getValue() : "";
            // Entries are applied one after another in map iteration order, and every occurrence
            // is replaced. A value that itself contains another {{key}} may be replaced again by a
            // later entry.
            result = result.replace(placeholder, value);
        }
        return result;
    }

    /**
     * 清除文档中残留的动态表格标记
     *
     * <p>标记格式为 {@code {{$table_xxx}}}，在正文段落和表格单元格段落中统一移除。</p>
     */
    private void removeTableMarkers(XWPFDocument doc) {
        // The pattern matches "{{$table_" followed by one or more characters other than '}' and
        // then "}}", as in "{{$table_items}}".
        Pattern pattern = Pattern.compile("\\{\\{\\$table_[^}]+\\}\\}");

        // 1. 处理文档正文段落
        for (XWPFParagraph para : doc.getParagraphs()) {
            clearMarkerInParagraph(para, pattern);
        }

        // 2. 处理表格中的段落
        for (XWPFTable table : doc.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph para : cell.getParagraphs()) {
                        clearMarkerInParagraph(para, pattern);
                    }
                }
            }
        }
    }

    /**
     * 清除段落中的动态表格标记。
     * <p>仅移除标记文本，其余内容合并到一个新 run 中，
     * 并沿用原段落中首个有文本 run 的粗体、斜体、字体和字号。</p>
     */
    private void clearMarkerInParagraph(XWPFParagraph para, Pattern pattern) {
        // The whole paragraph text is used, so markers split across several runs are still found.
        String text = para.getText();
        if (text == null || text.isBlank()) {
            return;
        }
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return;
        }
        String cleaned = matcher.replaceAll("");
        if (cleaned.equals(text)) {
            return;
        }

        // 找到第一个有文本的 run 作为样式模板
        List<XWPFRun> runs = para.getRuns();
        // If the text came from a paragraph with no runs, there is nothing to rebuild, so it is
        // left as is.
        if (runs.isEmpty()) {
            return;
        }
        XWPFRun styleRun = null;
        for (XWPFRun r : runs) {
            String t = r.getText(0);
            if (t != null && !t.isBlank()) {
                styleRun = r;
                break;
            }
        }
        // If no run has visible text, the first run supplies the style.
        if (styleRun == null) {
            styleRun = runs.get(0);
        }

        boolean bold = styleRun.isBold();
        boolean italic = styleRun.isItalic();
        String fontFamily = styleRun.getFontFamily();
        // getFontSize returns -1 when the run sets no explicit size, which the check below relies
        // on.
        int fontSize = styleRun.getFontSize();

        // 清空段落中所有 run，再用清洗后的文本重新创建一个
        for (int i = runs.size() - 1; i >= 0; i--) {
            para.removeRun(i);
        }
        XWPFRun newRun = para.createRun();
        newRun.setText(cleaned);
        newRun.setBold(bold);
        newRun.setItalic(italic);
        if (fontFamily != null) {
            newRun.setFontFamily(fontFamily);
        }
        if (fontSize != -1) {
            newRun.setFontSize(fontSize);
        }
    }
}
