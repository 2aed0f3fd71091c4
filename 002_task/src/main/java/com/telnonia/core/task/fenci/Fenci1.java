/*
 * Command-line job that fills station.locname1. It reads a word list from a file, segments each
 * station address with FMM2, and writes the first listed word of two or more characters back to
 * that row. The query picks only rows whose locname1 is null, so a rerun skips rows that were
 * already filled.
 */
package com.telnonia.core.task.fenci;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.fenci.seg.FMM2;
import com.nianzai.util.Callback;
import com.nianzai.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Fenci1 {

    public static void main(String[] args) throws IOException {
        //读取字典
        String dicfile = "/opt/crond/m3_task/dictionary1.txt";
        // The word list is read here apart from FMM2's own load and serves only as the membership
        // test. List.contains scans it in order on every check.
        final List<String> loc = new ArrayList<String>();
        FileUtil.readFileByLine(dicfile, "UTF-8", new Callback<String>() {
            public void execute(String line) {
                loc.add(line);
            }
        });

		//初始化分词类
		FMM2 m = new FMM2("dictionary1.txt");
		m.load();
        String sql = "SELECT id,address FROM `station` WHERE locname1 IS NULL";
        List<Map<String, Object>> list = DAOHelper.find("app", sql);
        for (Map<String, Object> mp : list) {
            String id = mp.get("id").toString();
            // A null address becomes an empty string, so the toLowerCase call before segmentation
            // still has a value.
            String address = "";
            if (mp.get("address") != null) {
                address = mp.get("address").toString();
            }
            System.out.println(address);
            //处理的字符串
            String[] words = MatchUtil.segWords(m, address.toLowerCase());
            for (int i = 0; i < words.length; i++) {
                // Single-character words are skipped and break stops at the first match. For
                // example, with words x, ab and cd where ab and cd are both listed, locname1 is
                // set to ab and cd is never written.
                if (words[i].length() > 1 && loc.contains(words[i])) {
                    System.out.println(words[i]);
                    String up = "update station set locname1='" + words[i] + "' where id=" + id;
                    System.out.println(up);
                    DAOHelper.execute("app", up);
                    break;
                }
            }
        }
    }
}
