/*
 * Writes a two-file Kconfig tree into a temporary folder before each test. It parses the tree
 * through ParserDriver, once for each config type, and checks the menu layout, symbol types and
 * default values, help text, and the file and line each symbol came from. The config tests put a
 * .config under the root and then load it, or they set values, save, reparse and load the result
 * back. The error tests rewrite sub/Kconfig or .config and check the ParseException message or the
 * line numbers ErrorHandler records. setUp clears ErrorHandler's config errors because they are
 * kept at class level, not per driver.
 */
package com.belretec.kcl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belretec.kcl.core.parser.ParseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses a small Kconfig tree of two files through ParserDriver and checks the model, the config
 * managers and the error paths.
 */
public class KclCoreTest {

	/**
	 * The looping tests run the same checks for each of these five types; the other tests pass a
	 * null type.
	 */
	private static final String[] TYPES = { ParserDriver.KERNEL_CONFIG_TYPE, ParserDriver.BUSYBOX_CONFIG_TYPE,
			ParserDriver.UCLIBC_CONFIG_TYPE, ParserDriver.VXCONFIG_CONFIG_TYPE, ParserDriver.VXMICRO_CONFIG_TYPE };

	private static final String ROOT = String.join("\n",
			"mainmenu \"Test Configuration\"",
			"",
			"config MODULES",
			"\tbool \"Enable modules\"",
			"\tdefault y",
			"\toption modules",
			"",
			"menu \"General\"",
			"",
			"config FOO",
			"\tbool \"Foo support\"",
			"\tdefault y",
			"\tselect BAR",
			"\thelp",
			"\t  Foo help text.",
			"\t    More indented.",
			"",
			"\t  Second paragraph.",
			"",
			"config BAR",
			"\ttristate \"Bar driver\" if !NET",
			"\tdepends on FOO",
			"",
			"config COUNT",
			"\tint \"Count\"",
			"\trange 1 10",
			"\tdefault 5",
			"",
			"config ADDR",
			"\thex \"Address\"",
			"\tdefault 0x1000",
			"",
			"config NAME",
			"\tstring \"Name\"",
			"\tdefault \"abc\"",
			"",
			"comment \"Foo is off\"",
			"\tdepends on !FOO",
			"",
			"endmenu",
			"",
			"source \"sub/Kconfig\"");

	private static final String SUB = String.join("\n",
			"choice",
			"\tprompt \"Mode\"",
			"\tdefault MODE_B",
			"",
			"config MODE_A",
			"\tbool \"Mode A\"",
			"",
			"config MODE_B",
			"\tbool \"Mode B\"",
			"",
			"endchoice",
			"",
			"if FOO && (COUNT >= 3 || COUNT = 0)",
			"config EXTRA",
			"\tdef_bool y",
			"endif",
			"",
			"menuconfig NET",
			"\tbool \"Networking\"",
			"",
			"config NET_IPV6",
			"\tbool \"IPv6\"",
			"\thelp",
			"\t  IPv6 help.",
			"\tdepends on NET",
			"",
			"source \"sub/Kconfig\" # read already, so skipped",
			"");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A second folder gives sourcesAbsolutePaths a directory that lies outside the parse root.
	 */
	@Rule
	public TemporaryFolder outside = new TemporaryFolder();

	private File root;

	@Before
	public void setUp() throws IOException {
		root = tmp.getRoot();
		write("Kconfig", ROOT);
		// sub/Kconfig is written after Kconfig, so a test can overwrite just this file and still
		// keep ROOT's "source" line pointing at it.
		write("sub/Kconfig", SUB);
		// The error list is static, so without this step badConfigLineIsReported could see errors
		// left by an earlier test.
		ErrorHandler.clearConfigErrors();
	}

	private void write(String name, String text) throws IOException {
		File f = new File(root, name);
		// mkdirs creates the "sub" or "dir" directory that nested names need before the file can
		// be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private ParserDriver parse(String type) throws ParseException {
		return parse(type, null);
	}

	private ParserDriver parse(String type, Map<String, String> env) throws ParseException {
		// The root directory is both the source tree and the place where the .config written by
		// the tests is found; env supplies the variables used in "source" paths.
		ParserDriver d = new ParserDriver(root.getAbsolutePath(), "Kconfig", type, null, root.getAbsolutePath(), env);
		d.parse(new NullProgressMonitor(), true);
		return d;
	}

	private static Symbol sym(ParserDriver d, String name) {
		Symbol s = d.getSymManager().symFind(name);
		assertNotNull(name, s);
		return s;
	}

	// entries with neither symbol nor prompt (an if block's own entry) are left out
	private static String prompts(ParserDriver d, Menu m) {
		// Passes the menu's visible child list, built with the flag set to true, straight to
		// promptsOf.
		return promptsOf(d.getMenuManager().getVisibleMenuList(m, true, null));
	}

	private static String promptsOf(List<Menu> l) {
		List<String> p = new ArrayList<String>();
		for (Menu m : l)
			p.add(m.menuGetPrompt());
		// List.toString gives the "[a, b]" form that the expected strings use.
		return p.toString();
	}

	private static String namesOf(List<Menu> l) {
		List<String> p = new ArrayList<String>();
		for (Menu m : l)
			p.add(m.getSymbol().getName());
		return p.toString();
	}

	private static void assertMessage(String part, Exception e) {
		// The whole message is the failure text, so a mismatch shows what the parser actually
		// reported.
		assertTrue(e.getMessage(), e.getMessage().contains(part));
	}

	@Test
	public void parsesTreeForEveryConfigType() throws Exception {
		for (String type : TYPES) {
			ParserDriver d = parse(type);
			MenuManager mm = d.getMenuManager();
			assertEquals("Test Configuration", mm.getRootMenuPrompt());
			// The if block's own entry is missing, while EXTRA, which has a symbol but no prompt,
			// is listed by its name.
			assertEquals("[Enable modules, General, Mode, EXTRA, Networking]", prompts(d, mm.getRootMenu()));
			Menu general = mm.findMenuWithPrompt("General");
			assertEquals("[Foo support, Count, Address, Name, Foo is off]", prompts(d, general));
			// BAR depends on FOO, which comes just before it, so it is moved below FOO
			assertEquals("[Bar driver]", prompts(d, mm.findMenuWithPrompt("Foo support")));
			assertEquals("[Mode A, Mode B]", prompts(d, mm.findMenuWithPrompt("Mode")));
			// so is NET_IPV6 below the menuconfig NET
			assertEquals("[IPv6]", prompts(d, mm.findMenuWithPrompt("Networking")));

			Symbol foo = sym(d, "FOO");
			assertEquals("Kconfig", foo.getFile());
			assertEquals(10, foo.getLine());
			assertEquals("Foo help text.\n  More indented.\n\nSecond paragraph.\n", foo.getHelp());
			assertEquals(Symbol.S_TRISTATE, sym(d, "BAR").getType());
			assertEquals(Symbol.S_INT, sym(d, "COUNT").getType());
			assertEquals(Symbol.S_HEX, sym(d, "ADDR").getType());
			assertEquals(Symbol.S_STRING, sym(d, "NAME").getType());
			Symbol ipv6 = sym(d, "NET_IPV6");
			assertEquals("sub/Kconfig", ipv6.getFile());
			assertEquals(21, ipv6.getLine());
			// the less indented line ends the help text and is read as an option
			assertEquals("IPv6 help.\n", ipv6.getHelp());
			// NET_IPV6's "depends on NET" comes after its help text and still becomes its
			// dependency.
			assertEquals("NET", mm.getMenuOfSymbol(ipv6).getDeps().toString());

			// FOO defaults to y and selects BAR, which has no default
			assertEquals(2, foo.symGetTristateValue());
			// Although BAR has no default, it is 2 because FOO=y selects it.
			assertEquals(2, sym(d, "BAR").symGetTristateValue());
			assertEquals("5", sym(d, "COUNT").symGetStringValue());
			assertEquals("0x1000", sym(d, "ADDR").symGetStringValue());
			assertEquals("abc", sym(d, "NAME").symGetStringValue());
			// MODE_B is the choice default, so MODE_A is 0.
			assertEquals(0, sym(d, "MODE_A").symGetTristateValue());
			assertEquals(2, sym(d, "MODE_B").symGetTristateValue());
			// EXTRA is y because FOO=y and COUNT=5 make "COUNT >= 3" true.
			assertEquals(2, sym(d, "EXTRA").symGetTristateValue());
			assertEquals(0, sym(d, "NET").symGetTristateValue());
			// The comment depends on !FOO, and FOO defaults to y.
			assertFalse(mm.menuIsVisible(mm.findMenuWithPrompt("Foo is off")));
			// NET is 0, so its dependent NET_IPV6 is hidden.
			assertFalse(mm.menuIsVisible(mm.getMenuOfSymbol(ipv6)));
			assertFalse(ErrorHandler.getParserErrors().hasNext());
		}
	}

	@Test
	public void loadsConfig() throws Exception {
		// Clearing FOO takes away BAR's select and the EXTRA "if" block, and shows the "Foo is
		// off" comment. MODE_A=y overrides the choice default.
		write(".config", String.join("\n", "CONFIG_MODULES=y", "# CONFIG_FOO is not set", "CONFIG_COUNT=7",
				"CONFIG_NAME=\"xyz\"", "CONFIG_MODE_A=y", "CONFIG_NET=y", "CONFIG_NET_IPV6=y", ""));
		ParserDriver d = parse(ParserDriver.KERNEL_CONFIG_TYPE);
		assertTrue(d.getConfigManager().loadConfig());
		assertEquals(0, sym(d, "FOO").symGetTristateValue());
		assertEquals(0, sym(d, "BAR").symGetTristateValue());
		assertEquals(0, sym(d, "EXTRA").symGetTristateValue());
		assertEquals("7", sym(d, "COUNT").symGetStringValue());
		assertEquals("xyz", sym(d, "NAME").symGetStringValue());
		assertEquals(2, sym(d, "MODE_A").symGetTristateValue());
		// Picking MODE_A in the .config turns off the other value of the choice.
		assertEquals(0, sym(d, "MODE_B").symGetTristateValue());
		// NET=y meets NET_IPV6's dependency, so its value from .config is taken.
		assertEquals(2, sym(d, "NET_IPV6").symGetTristateValue());
		assertTrue(d.getMenuManager().menuIsVisible(d.getMenuManager().findMenuWithPrompt("Foo is off")));
	}

	// needs AbstractConfigManager to save outside a running Eclipse workspace
	@Test
	public void savedConfigLoadsBackForEveryConfigType() throws Exception {
		for (String type : TYPES) {
			ParserDriver d = parse(type);
			SymbolManager sm = d.getSymManager();
			assertTrue(sm.symSetTristateValue(sym(d, "NET"), 2));
			assertTrue(sm.symSetStringValue(sym(d, "COUNT"), "9"));
			assertTrue(sm.symSetTristateValue(sym(d, "MODE_A"), 2));
			// Saves to the driver's own config file; the new driver below reads that file back.
			assertTrue(d.getConfigManager().saveConfig(null));

			// A fresh driver starts from the Kconfig defaults, so the values checked next can only
			// come from the saved file.
			d = parse(type);
			assertTrue(d.getConfigManager().loadConfig());
			assertEquals(type, 2, sym(d, "NET").symGetTristateValue());
			assertEquals(type, "9", sym(d, "COUNT").symGetStringValue());
			assertEquals(type, 2, sym(d, "MODE_A").symGetTristateValue());
			// FOO was never changed and keeps its default y after the round trip.
			assertEquals(type, 2, sym(d, "FOO").symGetTristateValue());
			// The file is deleted so that the next type in the loop does not load this one's
			// output.
			new File(d.getConfigFile()).delete();
		}
	}

	@Test
	public void findsMatchingEntries() throws Exception {
		MenuManager mm = parse(null).getMenuManager();
		// "mode" matches the prompts "Mode", "Mode A" and "Mode B" in a case-insensitive way.
		List<Menu> found = mm.getMatching("mode", true, true, true, null);
		assertEquals("[Mode, Mode A, Mode B]", promptsOf(found));
		assertEquals("[FOO]", namesOf(mm.getMatching("FO", true, false, true, null)));
		// hidden entries are left out unless showAll
		assertEquals("[]", namesOf(mm.getMatching("NET_IPV6", false, false, true, null)));
	}

	@Test
	public void missingSourceFileIsNamed() throws Exception {
		// The only line left in sub/Kconfig sources a file that does not exist, and the message
		// must name its path with the platform separator.
		write("sub/Kconfig", "source \"sub/none/Kconfig\"\n");
		try {
			parse(null);
			fail();
		} catch (ParseException e) {
			assertMessage("sub" + File.separator + "none" + File.separator + "Kconfig", e);
		}
	}

	@Test
	public void syntaxErrorNamesFileAndLine() throws Exception {
		write("sub/Kconfig", "config A\n\tbool \"A\"\n\nendmenu\n");
		try {
			parse(null);
			fail();
		} catch (ParseException e) {
			assertMessage("sub/Kconfig:4: ", e);
		}
		write("sub/Kconfig", "config A\n\tbool \"A\n");
		try {
			parse(null);
			fail();
		} catch (ParseException e) {
			assertMessage("sub/Kconfig:2: ", e);
		}
	}

	@Test
	public void recursiveDependencyFails() throws Exception {
		// A and B each depend on the other.
		write("sub/Kconfig", "config A\n\tbool \"A\"\n\tdepends on B\n\nconfig B\n\tbool \"B\"\n\tdepends on A\n");
		try {
			parse(null);
			fail();
		} catch (ParseException e) {
			assertMessage("recursive dependency", e);
		}
	}

	@Test
	public void badConfigLineIsReported() throws Exception {
		write(".config", "CONFIG_FOO=y\nCONFIG_COUNT=abc\nCONFIG_BAR\n");
		ParserDriver d = parse(ParserDriver.KERNEL_CONFIG_TYPE);
		d.getConfigManager().loadConfig();
		assertEquals("5", sym(d, "COUNT").symGetStringValue());
		Iterator<ErrorHandler.ErrorEntry> it = ErrorHandler.getConfigErrors();
		assertEquals(2, it.next().getLine());
		assertEquals(3, it.next().getLine());
		// Passes only if no third error is recorded.
		assertNull(it.hasNext() ? it.next() : null);
	}

	@Test
	public void sourcesAbsolutePaths() throws Exception {
		// one absolute path under the root with a constant segment, one outside the root, and a
		// file under the root at the outside file's path less its shared leading segments
		String other = outside.getRoot().getName();
		// OUTER is defined in the outside folder. INNER lives at root/<outside folder
		// name>/Kconfig, which is the path that the relative "other/Kconfig" resolves to.
		Files.write(new File(outside.getRoot(), "Kconfig").toPath(), "config OUTER\n\tbool \"Outer\"\n".getBytes());
		write(other + "/Kconfig", "config INNER\n\tbool \"Inner\"\n");
		write("dir/Kconfig", "config DEEP\n\tbool \"Deep\"\n");
		// The first source path contains $DIR, which is filled from the env map, so it becomes
		// root/dir/Kconfig.
		write("sub/Kconfig", "source \"" + root.getAbsolutePath() + "/$DIR/Kconfig\"\nsource \""
				+ outside.getRoot().getAbsolutePath() + "/Kconfig\"\nsource \"" + other + "/Kconfig\"\n");
		ParserDriver d = parse(null, Map.of("$DIR", "dir"));
		// Files under the root are reported relative to it, while the file outside keeps its
		// absolute path.
		assertEquals("dir/Kconfig", sym(d, "DEEP").getFile());
		assertEquals(outside.getRoot().getAbsolutePath() + "/Kconfig", sym(d, "OUTER").getFile());
		assertEquals(other + "/Kconfig", sym(d, "INNER").getFile());
	}

	@Test
	public void implyRaisesDefaultOnly() throws Exception {
		// HIDDEN has no prompt, SHOWN is a tristate with no default, and MOD defaults to m.
		// IMPLIER is y by default and implies all three.
		write("sub/Kconfig", "config HIDDEN\n\tbool\n\nconfig SHOWN\n\ttristate \"Shown\"\n\nconfig MOD\n\ttristate \"Mod\"\n\tdefault m\n"
				+ "\nconfig IMPLIER\n\tbool \"Implier\"\n\tdefault y\n\timply HIDDEN\n\timply SHOWN\n\timply MOD\n");
		ParserDriver d = parse(ParserDriver.KERNEL_CONFIG_TYPE);
		// With no .config present, every implied symbol is raised to y, including the hidden one
		// and MOD despite its default m.
		assertEquals(2, sym(d, "HIDDEN").symGetTristateValue());
		assertEquals(2, sym(d, "SHOWN").symGetTristateValue());
		assertEquals(2, sym(d, "MOD").symGetTristateValue());
		// the user's n stands; m is not allowed
		write(".config", "CONFIG_MODULES=y\nCONFIG_IMPLIER=y\n# CONFIG_SHOWN is not set\nCONFIG_MOD=m\n");
		d = parse(ParserDriver.KERNEL_CONFIG_TYPE);
		assertTrue(d.getConfigManager().loadConfig());
		assertEquals(0, sym(d, "SHOWN").symGetTristateValue());
		assertEquals(2, sym(d, "MOD").symGetTristateValue());
		// Setting SHOWN to m is refused while IMPLIER is y.
		assertFalse(d.getSymManager().symSetTristateValue(sym(d, "SHOWN"), 1));
		assertTrue(d.getSymManager().symSetTristateValue(sym(d, "IMPLIER"), 0));
		// Once IMPLIER is off, MOD falls back to m.
		assertEquals(1, sym(d, "MOD").symGetTristateValue());
	}
}
