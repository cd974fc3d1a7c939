/*
 * Web helpers.
 */
package io.v.nutz.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    /**
     * 设置xlsx下载的响应头，文件名按UTF-8编码
     */
    public static void excelResponse(HttpServletResponse response, String fileName) {
        // URLEncoder writes spaces as +, which browsers would keep as a literal plus in the
        // filename, so each + becomes %20.
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // filename* carries the UTF-8 form defined for HTTP header parameters, and the plain
        // filename repeats it for clients that ignore filename*.
        response.setHeader("Content-Disposition", "attachment;filename=" + encoded + ";filename*=UTF-8''" + encoded);
    }
}
