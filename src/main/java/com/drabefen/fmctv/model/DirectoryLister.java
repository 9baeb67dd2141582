/*
 * Lists a folder's entries by running ls -l on it and turning each output line into a File under
 * that folder, keeping only those that exist.
 */
package com.drabefen.fmctv.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DirectoryLister {

    public static ArrayList<File> listDirectory(String path) throws IOException {
        // 构建获取列表的Linux命令
        String[] command = {"ls", "-l", path};
        // 执行命令并获取结果
        Process process = Runtime.getRuntime().exec(command);
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String line;
        ArrayList<File> fileList = new ArrayList<>();
        try {
        while ((line = bufferedReader.readLine()) != null) {
            // 解析结果，获取文件/文件夹名称
            int index = line.indexOf(":");
            if (index == -1) {
                continue;
            }
            // The name is taken to start four characters after the first colon, that is, after the
            // minutes of the time column: in "... 10:05 docs" the text after ":05 " gives docs.
            // Lines with no colon, such as the total line, are skipped.
            line = line.substring(index + 4, line.length());
            String targetPath = path + File.separator + line;
            File file = new File(targetPath);
            if (file.exists()) {
                fileList.add(file);
            }
        }
        } finally {
            // The streams are closed and the process destroyed even if reading throws.
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
            process.destroy();
        }
        return fileList;
    }
}
