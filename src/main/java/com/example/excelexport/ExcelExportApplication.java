/*
 * Starts the Spring Boot application. Component scanning from this package registers the export
 * controllers and the services they call.
 */
package com.example.excelexport;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Excel动态导出 - Spring Boot 应用入口
 * <p>
 * 提供REST API接口，接收JSON参数，基于Apache POI动态生成Excel并返回下载链接。
 * </p>
 */
@SpringBootApplication
public class ExcelExportApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExcelExportApplication.class, args);
    }
}
