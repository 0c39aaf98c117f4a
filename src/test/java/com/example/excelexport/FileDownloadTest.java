/*
 * Checks the storage guards. A download of a missing file yields an error mentioning it, and a
 * relative path leading out of the storage root throws SecurityException. Save also ignores a
 * crafted file name.
 */
package com.example.excelexport;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.example.excelexport.service.FileStorageService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "export.storage.dir=target/test-exports")
class FileDownloadTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private FileStorageService storage;

    @Test
    void refusesMissingFileAndPathsOutsideStorage() throws Exception {
        ResponseEntity<String> response = rest.getForEntity("/api/files/20000101/missing.xlsx", String.class);
        assertTrue(response.getStatusCode().isError());
        assertTrue(response.getBody().contains("文件不存在"));

        assertThrows(SecurityException.class, () -> storage.loadAsResource("../outside.xlsx"));

        // The name carries a dot and ../ segments, yet the result is a date directory plus 32 hex
        // characters with no extension, so the given name never shapes the stored path.
        String saved = storage.save(new byte[] {1}, "report.x/../../evil");
        assertTrue(saved.matches("\\d{8}/[0-9a-f]{32}"), saved);
        // The returned path is relative to the configured storage directory.
        assertTrue(Files.exists(Path.of("target/test-exports", saved)));
    }
}
