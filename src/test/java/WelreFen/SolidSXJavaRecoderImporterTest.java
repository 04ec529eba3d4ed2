/*
 * Exercises the importer end to end. Each test writes Java sources into a temporary folder and
 * parses them through RecoderProgram.setup into the static configuration field sc. It then runs
 * execute and writeSql into an SQLite file and opens that file. The helpers find nodes by their
 * name attribute and read attributes, parents and edge attributes through single-value queries.
 * The connection lives in m_Db for one test and is closed after it.
 */
package WelreFen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import recoder.CrossReferenceServiceConfiguration;
import recoder.ModelException;

/**
 * Runs the importer as main does behind its licence check and reads the dataset back.
 */
class SolidSXJavaRecoderImporterTest {
	/**
	 * JUnit gives each test a fresh folder, so out.db exists at the start only when a test creates
	 * it itself.
	 */
	@TempDir
	Path m_Dir;
	/**
	 * Stays null when importSources fails before its last step, which is why closeDb checks it.
	 */
	Connection m_Db;

	/**
	 * Writes the sources (pairs of path and text), imports the folder and opens the dataset.
	 */
	void importSources(String... pathsAndTexts) throws Exception {
		Path sources = m_Dir.resolve("src");
		for (int i = 0; i < pathsAndTexts.length; i += 2) {
			Path file = sources.resolve(pathsAndTexts[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, pathsAndTexts[i+1]);
		}
		String output = m_Dir.resolve("out.db").toString();
		// A new configuration on every call, because sc is static and would otherwise still hold
		// units parsed by an earlier test.
		SolidSXJavaRecoderImporter.sc = new CrossReferenceServiceConfiguration();
		RecoderProgram.setup(SolidSXJavaRecoderImporter.sc, RecoderProgram.class, new String[] { sources.toString() });
		SolidSXJavaRecoderImporter.sc.getChangeHistory().updateModel();
		SolidSXJavaRecoderImporter importer = new SolidSXJavaRecoderImporter();
		importer.execute();
		importer.writeSql(output);
		// The sqlite URL opens the file that writeSql just produced.
		m_Db = DriverManager.getConnection("jdbc:sqlite:" + output);
	}

	@AfterEach
	void closeDb() throws Exception {
		if (m_Db != null)
			m_Db.close();
	}

	/** First column of the first row, or null. */
	String query(String sql, Object... params) throws Exception {
		PreparedStatement ps = m_Db.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i+1, params[i]);
		ResultSet rs = ps.executeQuery();
		// Only the first row is read, and always as text, so a count(*) compares as "1" rather
		// than 1.
		return rs.next() ? rs.getString(1) : null;
	}

	/**
	 * Takes the first matching row in no set order, so the names a test looks up must be unique
	 * among its sources.
	 */
	String nid(String name) throws Exception {
		return query("SELECT nid FROM nodeattr WHERE key='name' AND value=?", name);
	}

	String attribute(String name, String key) throws Exception {
		// When the name is unknown, nid is null and nid=NULL matches nothing, so the result is
		// null as well.
		return query("SELECT value FROM nodeattr WHERE nid=? AND key=?", nid(name), key);
	}

	String parent(String name) throws Exception {
		return query("SELECT parentnid FROM hierarchy WHERE nid=?", nid(name));
	}

	/** The edge's attribute, or null when there is no edge from one node to the other. */
	String edge(String from, String to, String key) throws Exception {
		return query("SELECT a.value FROM edges e JOIN edgeattr a ON a.eid=e.eid AND a.key=?"
				+ " WHERE e.fromnid=? AND e.tonid=?", key, nid(from), nid(to));
	}

	@Test
	void importWritesTreeAttributesAndEdges() throws Exception {
		importSources(
			"shop/model/Item.java", "package shop.model;\n"
				+ "public class Item {\n"
				+ "\tprivate int count;\n"
				+ "\tpublic int getPrice() { return count; }\n"
				+ "\tpublic int total() { return getPrice() + getPrice(); }\n"
				+ "}\n",
			"shop/util/Special.java", "package shop.util;\n"
				+ "public class\n"
				+ "Special extends shop.model.Item {\n"
				+ "}\n");
		// Methods are named with their parentheses, so "total()" finds the method and not a field.
		assertEquals(nid("Item"), parent("total()"));
		assertEquals(nid("model"), parent("Item"));
		assertEquals(nid("shop"), parent("model"));
		assertEquals("True", attribute("shop", "_usercode"));
		assertEquals("True", attribute("util", "_usercode"));
		assertEquals("inheritance", edge("Special", "Item", "type"));
		// The name is below the reported start line, so that line stays.
		assertTrue(attribute("Special", "_srcloc").startsWith("2|"));
		assertEquals("call", edge("total()", "getPrice()", "type"));
		// Both getPrice() calls inside total() collapse into one edge whose count is 2, and the
		// next line checks that only one edge exists.
		assertEquals("2", edge("total()", "getPrice()", "count"));
		assertEquals("1", query("SELECT count(*) FROM edges WHERE fromnid=? AND tonid=?", nid("total()"), nid("getPrice()")));
		// A field has no start position of its own in RECODER.
		assertEquals("1", attribute("count", "LOC"));
		assertTrue(attribute("count", "located in file").endsWith("Item.java"));
		assertTrue(attribute("count", "_srcloc").startsWith("3|"));
		assertEquals("is a", edge("count", "int", "type"));
	}

	@Test
	void modelErrorsAreReportedAndImportGoesOn() throws Exception {
		StringBuilder source = new StringBuilder("public class Broken {\n");
		// Makes 25 unresolved types, so Missing24 is the last error; seeing it and field24 shows
		// the import goes on after many errors.
		for (int i = 0; i < 25; i++)
			source.append("\tMissing" + i + " field" + i + ";\n");
		source.append("}\n");
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			importSources("Broken.java", source.toString());
			// Reports a ModelException straight to the installed handler, so its output is
			// captured too.
			SolidSXJavaRecoderImporter.sc.getProjectSettings().getErrorHandler().reportError(new ModelException());
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().contains("***ERROR: Could not resolve TypeReference \"Missing24\""));
		assertEquals(nid("Broken"), parent("field24"));
		assertTrue(captured.toString().contains("***ERROR: ModelException"));
	}

	@Test
	void datasetThatCannotBeReplacedFailsTheImport() throws Exception {
		// A folder that is not empty at the output path cannot be deleted, so writeSql has to fail
		// with "Could not delete".
		Files.createDirectories(m_Dir.resolve("out.db").resolve("inside"));
		Exception e = assertThrows(Exception.class, () -> importSources("A.java", "class A {}\n"));
		assertTrue(e.getMessage().startsWith("Could not delete"));
	}

	@Test
	void mainStopsWithoutTheLicenceWord() throws Exception {
		File output = m_Dir.resolve("out.db").toFile();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			// These arguments lack the licence word, so main prints only its notice and writes no
			// dataset.
			SolidSXJavaRecoderImporter.main(new String[] { "import", m_Dir.toString(), "-o", output.toString() });
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString().startsWith("For use with"));
		assertFalse(output.exists());
	}
}
