package com.example.excelexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"export.storage.dir=target/test-exports", "export.template.allowed-hosts=127.0.0.1"})
class WordExportTest {

    // Static because the @BeforeAll and @AfterAll methods are static; the server lives for the
    // whole test class.
    private static HttpServer templateServer;
    private static String templateUrl;

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void serveTemplate() throws Exception {
        byte[] template;
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("页眉 {{company}}");
            XWPFParagraph report = doc.createParagraph();
            // {{title}} is split over two runs, so replacement must work across runs rather than
            // run by run.
            report.createRun().setText("报告：{{ti");
            report.createRun().setText("tle}} 完");
            doc.createParagraph().createRun().setText("{{status}}");
            // Row 0 holds the marker and a placeholder, row 1 stays as is, and the last row is the
            // template that data rows replace.
            XWPFTable items = doc.createTable(3, 2);
            items.getRow(0).getCell(0).setText("{{$table_items}}");
            items.getRow(0).getCell(1).setText("{{note}}");
            items.getRow(1).getCell(0).setText("名称");
            items.getRow(2).getCell(0).setText("模板");
            items.getRow(2).getCell(1).setText("模板");
            // An extra run and paragraph in the template cell check that filled cells hold only
            // the new text, such as 3 alone in row 2.
            items.getRow(2).getCell(1).getParagraphs().get(0).createRun().setText("旧值");
            items.getRow(2).getCell(1).addParagraph().createRun().setText("旧段");
            doc.createParagraph();
            // This table has no marker, so only tableIndex 1 reaches it; its second row is the
            // template row.
            doc.createTable(2, 2).getRow(1).getCell(0).setText("模板");
            doc.write(out);
            template = out.toByteArray();
        }
        // Port 0 picks a free port, which is read back to build templateUrl.
        templateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        templateServer.createContext("/template.docx", exchange -> {
            exchange.sendResponseHeaders(200, template.length);
            exchange.getResponseBody().write(template);
            exchange.close();
        });
        templateServer.start();
        templateUrl = "http://127.0.0.1:" + templateServer.getAddress().getPort() + "/template.docx";
    }

    @AfterAll
    static void stopServer() {
        templateServer.stop(0);
    }

    // Both successful cases send no fileName and expect report.docx; callers close the returned
    // document.
    private XWPFDocument export(Map<String, Object> body) throws Exception {
        Map<?, ?> result = rest.postForObject("/api/word/export", body, Map.class);
        assertEquals("report.docx", result.get("fileName"));
        byte[] file = rest.getForObject((String) result.get("downloadUrl"), byte[].class);
        return new XWPFDocument(new ByteArrayInputStream(file));
    }

    @Test
    void fillsPlaceholdersAndTableRows() throws Exception {
        try (XWPFDocument doc = export(Map.of("templateUrl", templateUrl,
                "replacements", Map.of("company", "示例公司", "title", "年度总结",
                        "status", "<red>进行中</red>", "note", "备注"),
                "tableRows", List.of(
                        Map.of("tableMarker", "items", "rows", List.of(List.of("苹果", "<green>3</green>"), List.of("梨", "5"))),
                        Map.of("tableIndex", 1, "rows", List.of(List.of("x1", "y1"))))))) {
            assertEquals("页眉 示例公司", doc.getHeaderList().get(0).getText().trim());
            // The split placeholder is replaced as one, and the text around it is kept.
            assertEquals("报告：年度总结 完", doc.getParagraphs().get(0).getText());
            XWPFRun status = doc.getParagraphs().get(1).getRuns().get(0);
            // The <red> tags are stripped and turn into run color FF0000; <green> below gives
            // 008000.
            assertEquals("进行中", status.text());
            assertEquals("FF0000", status.getColor());

            XWPFTable items = doc.getTables().get(0);
            // Two data rows replace the one template row: 3 - 1 + 2 = 4.
            assertEquals(4, items.getNumberOfRows());
            // The marker cell is emptied, not removed, while {{note}} beside it is replaced
            // normally.
            assertEquals("", items.getRow(0).getCell(0).getText());
            assertEquals("备注", items.getRow(0).getCell(1).getText());
            assertEquals("苹果", items.getRow(2).getCell(0).getText());
            XWPFRun green = items.getRow(2).getCell(1).getParagraphs().get(0).getRuns().get(0);
            assertEquals("3", green.text());
            assertEquals("008000", green.getColor());
            // The template cell's extra paragraph is gone, so each cell reads only its value.
            assertEquals("梨5", items.getRow(3).getCell(0).getText() + items.getRow(3).getCell(1).getText());

            XWPFTable second = doc.getTables().get(1);
            // Row count stays 2 because the one template row is swapped for the one data row.
            assertEquals(2, second.getNumberOfRows());
            assertEquals("x1y1", second.getRow(1).getCell(0).getText() + second.getRow(1).getCell(1).getText());
            assertFalse(new XWPFWordExtractor(doc).getText().contains("{{"));
        }
    }

    @Test
    void skipsUnknownTablesAndRefusesBlankOrUnlistedTemplateUrl() throws Exception {
        try (XWPFDocument doc = export(Map.of("templateUrl", templateUrl, "tableRows", List.of(
                Map.of("tableMarker", "missing", "rows", List.of(List.of("a"))),
                Map.of("tableIndex", 5, "rows", List.of(List.of("b"))))))) {
            // A marker matching no table and an index past the end are both skipped: the first
            // table keeps all 3 rows and the second keeps its template text.
            assertEquals(3, doc.getTables().get(0).getNumberOfRows());
            assertEquals("模板", doc.getTables().get(1).getRow(1).getCell(0).getText());
        }

        ResponseEntity<String> refused = rest.postForEntity("/api/word/export", Map.of("templateUrl", " "), String.class);
        assertTrue(refused.getStatusCode().isError());
        assertTrue(refused.getBody().contains("模板下载地址（templateUrl）不能为空"));

        refused = rest.postForEntity("/api/word/export", Map.of("templateUrl", templateUrl.replace("127.0.0.1", "localhost")), String.class);
        assertTrue(refused.getBody().contains("不在允许列表"));
    }
}
