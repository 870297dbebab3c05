/*
 * Tests nsc, the schema compiler. It copies the shipped schema with the output directory changed
 * to a temporary one, runs nsc on the copy, and expects 21 generated sources. Each generated
 * source must declare every instance field of the compiled type class of the same name.
 */
package com.pelvora.pelvora4;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** nsc on the shipped schema generates every configuration type with the fields types/ holds. */
public class NscTest {

	@Test
	public void schemaCompilesToTheTypesOfTheConfiguration() throws Exception {
		Path out = Files.createTempDirectory("nsc");
		File types = new File(out.toFile(), "com/pelvora/pelvora4/types");
		types.mkdirs();
		Path schema = out.resolve("nsc.schema");
		String text = new String(Files.readAllBytes(new File("src/main/java/com/pelvora/pelvora4/nsc.schema").toPath()), "UTF-8");
		// Only the output directory line changes, so the generated sources land in the temporary
		// directory rather than nsc-out.
		Files.write(schema, text.replace("directory server=nsc-out", "directory server=" + out).getBytes("UTF-8"));
		new nsc(schema.toString());

		assertEquals(21, types.list().length);
		for (String name : types.list()) {
			String src = new String(Files.readAllBytes(new File(types, name).toPath()), "UTF-8");
			// Loads the type class already on the classpath with the file's name minus ".java"; a
			// generated file without such a class throws ClassNotFoundException.
			for (Field f : Class.forName("com.pelvora.pelvora4.types." + name.replace(".java", "")).getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()))
					assertTrue(name + " " + f, src.contains(" " + f.getName() + ";") || src.contains(" " + f.getName() + " = "));
		}
	}
}
