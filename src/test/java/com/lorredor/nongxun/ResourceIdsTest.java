/*
 * Pulls each nested class and its hex int constants out of the generated file with two regular
 * expressions. Each one is then compared with the field of the same name in the project's R, read
 * by reflection.
 */
package com.lorredor.nongxun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource that aapt packages has the number that the project's own R.java gives its name. */
public class ResourceIdsTest {

	@Test
	public void aaptNumbersEqualRJava() throws Exception {
		String generated = new String(Files.readAllBytes(Paths.get("target/aapt/gen/R.java")), "UTF-8");
		// A class body ends at the first closing brace indented four spaces on its own line,
		// because the lazy match stops there.
		Matcher classes = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(generated);
		int checked = 0;
		while (classes.find()) {
			// Only single int constants match, so int array fields are skipped.
			Matcher fields = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);").matcher(classes.group(2));
			while (fields.find()) {
				Class<?> type = Class.forName(R.class.getName() + "$" + classes.group(1));
				assertEquals(classes.group(1) + "." + fields.group(1), Integer.decode(fields.group(2)).intValue(),
						type.getField(fields.group(1)).getInt(null));
				checked++;
			}
		}
		// Fails if the patterns match almost nothing, since zero matches would otherwise pass.
		assertTrue(checked > 200);
	}
}
