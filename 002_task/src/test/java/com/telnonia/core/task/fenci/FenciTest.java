package com.telnonia.core.task.fenci;

import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nianzai.fenci.dic.Sentence;
import com.nianzai.fenci.dic.Token;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fenci1 and Fenci2 run, as cron runs them, in /opt/crond/m3_task, where the shipped dictionaries are copied.
 */
class FenciTest {

	static final String DIR = "/opt/crond/m3_task";

	@BeforeAll
	static void dictionaries() throws Exception {
		Files.createDirectories(Paths.get(DIR));
		for (String d : new String[] { "dictionary1.txt", "dictionary2.txt" }) {
			Files.copy(Paths.get("002_task/fenci", d), Paths.get(DIR, d), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Runs main in a JVM of its own working in DIR. */
	static void run(Class<?> main) throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(new File(DIR)).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/**
	 * The first dictionary word of the address: a province (1), a city (2). A set locname1 or locname2 is kept
	 * ('' counts as unset for locname2 only); an address without one, or none, stays unset.
	 */
	@Test
	void fenci() throws Exception {
		exec("app", "delete from station", "insert into station(id,address,locname1,locname2) values (1,'河北省石家庄市长安区建设北大街18号',NULL,NULL),"
				+ "(2,'广东省深圳市南山区科技园','',''),(3,'某地某街',NULL,NULL),(4,NULL,NULL,NULL),(5,'浙江省杭州市西湖区','江苏省','南京市')");
		run(Fenci1.class);
		run(Fenci2.class);
		assertEquals("1:河北省:石家庄市,2::深圳市,3,4,5:江苏省:南京市", get("app",
				"select group_concat(concat_ws(':',id,locname1,locname2) order by id) from station"));
	}

	/** Runs of letters, digits and . _ + - split at any other char (fullwidth turned ASCII); offsets kept. */
	@Test
	void sentencesAndTokens() throws Exception {
		ArrayList<String> got = new ArrayList<String>();
		for (Sentence s : MatchUtil.getSentence("ＡＢ1,,c.d 省")) {
			got.add(new String(s.getText()) + "@" + s.getStartOffset());
		}
		assertEquals("[AB1@0, @4, c.d@5, 省@9]", got.toString());
		// Tokens not of OTHER_LETTER chars that touch are merged; a CJK token stands alone.
		ArrayList<Token> tokens = new ArrayList<Token>(Arrays.asList(new Token("ab", 0, 2), new Token("12", 2, 4), new Token("省", 4, 5),
				new Token("x", 6, 7), new Token("y", 8, 9)));
		assertEquals("[ab12, 省, x, y]", Arrays.toString(MatchUtil.segWords(tokens)));
	}
}
