/*
 * Runs the Excel export end to end over HTTP on a random port, storing files under
 * target/test-exports. One case posts a request, downloads the file through the returned link and
 * parses it with POI to check the sheet name, merged title, headers and cell types. The other
 * checks that a request without headers gets an error carrying the validation message.
 */
package com.example.excelexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "export.storage.dir=target/test-exports")
class ExcelExportTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void exportsSheetAndServesDownload() throws Exception {
        // This row has no memo key, so its third cell must come out blank.
        Map<String, Object> second = new HashMap<>();
        second.put("id", 2);
        second.put("name", "梨");
        // A fileName of one space is expected to come back as export.xlsx; 1.5 checks that
        // fractional numbers keep their value.
        Map<String, Object> body = Map.of("sheetName", "销售", "fileName", " ",
                "titles", List.of("销售报表"), "headers", List.of("编号", "名称", "备注"),
                "fields", List.of("id", "name", "memo"),
                "data", List.of(Map.of("id", 1.5, "name", "苹果", "memo", "好"), second));
        Map<?, ?> result = rest.postForObject("/api/excel/export", body, Map.class);
        assertEquals("export.xlsx", result.get("fileName"));

        byte[] file = rest.getForObject((String) result.get("downloadUrl"), byte[].class);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals("销售", sheet.getSheetName());
            assertEquals("销售报表", sheet.getRow(0).getCell(0).getStringCellValue());
            // Three headers make the single title span A1:C1.
            assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
            Row header = sheet.getRow(1);
            assertEquals("编号名称备注", header.getCell(0).getStringCellValue()
                    + header.getCell(1).getStringCellValue() + header.getCell(2).getStringCellValue());
            // Row 2 is the first data row, after one title row and the header row.
            assertEquals(1.5, sheet.getRow(2).getCell(0).getNumericCellValue());
            assertEquals("好", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals(CellType.NUMERIC, sheet.getRow(3).getCell(0).getCellType());
            assertEquals("梨", sheet.getRow(3).getCell(1).getStringCellValue());
            // The missing memo still yields a cell, of type BLANK, so getCell is not null here.
            assertEquals(CellType.BLANK, sheet.getRow(3).getCell(2).getCellType());
        }
    }

    @Test
    void refusesRequestWithoutHeaders() {
        // Headers are absent, so the headers validation message must reach the response body.
        ResponseEntity<String> response = rest.postForEntity("/api/excel/export",
                Map.of("fields", List.of("id"), "data", List.of()), String.class);
        assertTrue(response.getStatusCode().isError());
        assertTrue(response.getBody().contains("列头（headers）不能为空"));
    }
}
