/*
 * Reads and writes kernel-style configuration files made of "CONFIG_<name>=<value>" lines, using
 * the symbol model held by the symbol manager and producing either make syntax or C preprocessor
 * syntax. loadConfig clears all symbols and then turns each line into a user value on the matching
 * symbol. It passes "yes" entries up to their choice symbol and finally recomputes values through
 * calcSymbolValues. writeConfig walks the menu tree depth first, writing a comment for each
 * visible symbol-less menu and a line for each writable symbol, and clears write and changed flags
 * as it goes. The header's release string comes from the Makefile under fRootDir, which is read
 * once and cached.
 */
package com.belretec.kcl.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ConfigManager extends AbstractConfigManager {

	/**
	 * Name of the configuration file, resolved inside fConfigDir by getConfigFile.
	 */
	public static final String	CONFIG_FILE		= ".config"; //$NON-NLS-1$

	/**
	 * Resolved in the directory that holds fRootKconfig by getDefConfigFile.
	 */
	private static final String	DEFCONFIG_FILE	= "defconfig"; //$NON-NLS-1$

	/**
	 * Prefix put in front of every written name and removed from names when loading; prependConfig
	 * also returns it.
	 */
	private static final String	CONFIG_START	= "CONFIG_"; //$NON-NLS-1$

	/**
	 * In this class it is only set and read through setArchValue and getArchValue.
	 */
	private String				fArchValue		= null;

	/**
	 * Cache flag for getReleaseValue: once true, the Makefile is not read again by this instance,
	 * so later edits to it are not seen.
	 */
	private boolean				fMakefileRead	= false;
	private String				fReleaseValue;

	public ConfigManager(SymbolManager symManager, FileManager fileManager,
			MenuManager menuManager, IFileValidator fileValidator) {
		super(symManager, fileManager, menuManager, fileValidator);		
	}

	/**
	 * Returns false without touching any symbol when the file does not exist. Otherwise it clears
	 * every symbol first, so a name missing from the file keeps no earlier user value, and returns
	 * true. The reader is closed in the finally block even when parsing throws.
	 */
	@Override
	public boolean loadConfig(String fromFile) throws IOException {
		File file = new File(fromFile);

		if (!file.exists()) {
			return false;
		}

		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			// Clear all loaded symbols
			this.clearSymbols();
			String line = null;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				// Counts every line, blank and comment lines included, so reported error lines
				// match the file.
				lineNumber++;
				if (line.trim().length() == 0) {
					continue;
				}

				// A "#" line counts only in the form "# CONFIG_<name> is not set". For "#
				// CONFIG_SMP is not set", idx is 2 and idx1 is 13, so substring(2, 12) gives
				// "CONFIG_SMP" and removing the prefix leaves "SMP".
				if (line.startsWith("#")) { //$NON-NLS-1$
					String config = null;
					// There is a chance that the line could be a commented out
					// assignment, check for this.
					int idx = line.indexOf(CONFIG_START);
					int idx1 = line.indexOf("is not set"); //$NON-NLS-1$
					if (idx != -1 && idx1 != -1) {
						config = line.substring(idx, idx1 - 1);
						config = config.substring(CONFIG_START.length());
					} else {
						continue;
					}

					if (config.isEmpty()) {
						continue;
					}

					Symbol s = symManager.symFind(config);
					if (s == null) {
						continue;
					}

					// Only boolean and tristate symbols are set to no; a "not set" line for any
					// other type changes nothing.
					switch (s.getType()) {
					case Symbol.S_BOOLEAN:
					case Symbol.S_TRISTATE:
						s.getUser().setTristate(Symbol.no);
						s.symResetNew();
						break;
					default:
						break;
					}
					continue;
				}

				String config = null;
				String value = null;
				// Lines that do not start with the prefix leave config null and are skipped below.
				// A prefixed line without "=" is logged as a config error and skipped.
				if (line.startsWith(CONFIG_START)) {
					int idx = line.indexOf("="); //$NON-NLS-1$
					if (idx == -1) {
						ErrorHandler.addConfigError(new StringBuilder(
								"syntax error in file ") //$NON-NLS-1$
								.append(file.getAbsolutePath()).toString(),
								file, lineNumber, ErrorHandler.ErrorEntry.ERROR);
						continue;
					}

					// The name runs from after the prefix to the first "=", and the value is
					// everything after it, untrimmed: "CONFIG_HZ=250" gives "HZ" and "250".
					config = line.substring(CONFIG_START.length(), idx);
					value = line.substring(idx + 1, line.length());
				}

				if (config == null || config.isEmpty()) {
					// Line did not match pattern
					continue;
				}

				Symbol s = symManager.symFind(config);

				if (s == null) {
					// We found a config in the file but there is no
					// corresponding symbol in the loaded model, ignore it
					continue;
				}

				// For a tristate, "m" sets mod and then falls through to the boolean checks, which
				// add nothing for "m". "y" and "n" set yes or no for both types. Any other value
				// leaves the symbol unchanged and reports no error.
				switch (s.getType()) {
				case Symbol.S_TRISTATE:
					if (value.equals("m")) { //$NON-NLS-1$
						s.getUser().setTristate(Symbol.mod);
						s.symResetNew();
					}
					// Intentional fall-through
				case Symbol.S_BOOLEAN:
					if (value.equals("y")) { //$NON-NLS-1$
						s.getUser().setTristate(Symbol.yes);
						s.symResetNew();
					} else if (value.equals("n")) { //$NON-NLS-1$
						s.getUser().setTristate(Symbol.no);
						s.symResetNew();
					}
					break;
				// Quotes are stripped from strings, which then share the int and hex check. A
				// value that symStringValid rejects is logged as a config error, and the symbol
				// keeps its earlier state.
				case Symbol.S_STRING:
					value = getStringWithoutQuotes(value);
					// Intentional fall-through
				case Symbol.S_INT:
				case Symbol.S_HEX:
					if (symManager.symStringValid(s, value)) {
						s.getUser().setVal(value);
						s.symResetNew();
					} else {
						ErrorHandler
								.addConfigError(
										new StringBuilder(
												"symbol value ").append(value) //$NON-NLS-1$
												.append(" invalid for ") //$NON-NLS-1$
												.append(s.getName())
												.toString(), file, lineNumber,
										ErrorHandler.ErrorEntry.ERROR);
					}
					break;
				default: {
					break;
				}
				}

				// When the symbol belongs to a choice and the choice symbol has a user value, a
				// yes entry becomes the choice's selected value. In every case the choice's
				// tristate is combined with this entry's tristate through symManager.E_OR.
				if (s.symIsChoiceValue() && s.getUser() != null) {
					Property prop = s.symGetChoiceProp();
					Symbol cs = null;
					if (prop != null) {
						cs = prop.propGetSymbol();
					}
					if (cs != null && cs.getUser() != null) {
						switch (s.getUser().getTristate()) {
						// If the user has selected an entry in this choice 
						// mark it as the new user value
						case Symbol.yes:
							cs.getUser().setVal(s);
							break;
						default: {
							break;
						}
						}
						// Update the Choice symbols Tri-state value
						cs.getUser().setTristate(
								symManager.E_OR(cs.getUser().getTristate(),
										s.getUser().getTristate()));
						cs.symResetNew();
					}
				}
			}
			// Runs once, after all lines are applied; it is skipped if an IOException escapes the
			// loop.
			calcSymbolValues();
			return true;
		} finally {
			reader.close();
		}
	}

	/**
	 * No header file path is given by this manager.
	 */
	@Override
	public String getHeaderFile() {
		return null;
	}

	@Override
	public void writeConfigHeader(Writer writer, boolean useTimestamp,
			boolean cStyle) throws IOException {

		// Date format used in .config files
		DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy"); //$NON-NLS-1$
		if (cStyle) {
			writer.write(new StringBuilder(
					"/*\n * Automatically generated C config: don't edit\n" + //$NON-NLS-1$
							" * Linux kernel version: ") //$NON-NLS-1$
					.append(getReleaseValue()).append("\n").toString()); //$NON-NLS-1$

			if (useTimestamp) {
				writer.write(new StringBuilder(" * ").append(df.format(//$NON-NLS-1$
						new Date())).append("\n").toString()); //$NON-NLS-1$
			}
			writer.write(" */\n" + "#define AUTOCONF_INCLUDED\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write(new StringBuilder(
					"#\n# Automatically generated make config: don't edit\n" + //$NON-NLS-1$
							"# Linux kernel version: ")//$NON-NLS-1$
					.append(getReleaseValue()).append("\n").toString()); //$NON-NLS-1$

			if (useTimestamp) {
				writer.write(new StringBuilder("# ").append(df.format(//$NON-NLS-1$
						new Date())).append("\n").toString()); //$NON-NLS-1$
			}

			writer.write("#\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Writes a blank line and then a three-line comment block: the text "Networking" gives "\n#\n#
	 * Networking\n#\n" in make style.
	 */
	private void writeConfigComment(Writer writer, String text, boolean cStyle)
			throws IOException {
		if (cStyle) {
			writer.write(new StringBuilder("\n" + "/*\n * ").append(text) //$NON-NLS-1$ //$NON-NLS-2$
					.append("\n */\n").toString()); //$NON-NLS-1$
		} else {
			writer.write(new StringBuilder("\n" + "#\n# ").append(text) //$NON-NLS-1$ //$NON-NLS-2$
					.append("\n#\n").toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Used for string symbols, whose value the caller has already wrapped in double quotes.
	 */
	private void writeConfigLine(Writer writer, String config, String value,
			boolean cStyle) throws IOException {
		if (cStyle) {
			writer.write(new StringBuilder("#define ") //$NON-NLS-1$
					.append(CONFIG_START).append(config).append(" ") //$NON-NLS-1$
					.append(value).append("\n").toString()); //$NON-NLS-1$
		} else {
			writer.write(new StringBuilder(CONFIG_START)
					.append(config).append("=").append(value).append("\n")//$NON-NLS-1$ //$NON-NLS-2$
					.toString());
		}
	}

	/**
	 * Writes the value as given: "CONFIG_HZ=250" in make form or "#define CONFIG_HZ 250" in C
	 * form.
	 */
	@Override
	public void writeConfigLineInt(Writer writer, String config,
			String value, boolean cStyle) throws IOException {
		if (cStyle) {
			writer.write(new StringBuilder("#define ") //$NON-NLS-1$
					.append(CONFIG_START).append(config).append(" ") //$NON-NLS-1$
					.append(value).append("\n").toString()); //$NON-NLS-1$
		} else {
			writer.write(new StringBuilder(CONFIG_START)
					.append(config).append("=").append(value).append("\n")//$NON-NLS-1$ //$NON-NLS-2$
					.toString());
		}

	}

	/**
	 * Only the C form adds a missing "0x" prefix, so "ff" becomes "#define CONFIG_X 0xff". The
	 * make form writes "CONFIG_X=ff" unchanged.
	 */
	@Override
	public void writeConfigLineHex(Writer writer, String config,
			String value, boolean cStyle) throws IOException {
		if (cStyle) {
			if (!value.startsWith("0x") && !value.startsWith("0X")) { //$NON-NLS-1$ //$NON-NLS-2$
				value = new StringBuilder("0x").append(value).toString(); //$NON-NLS-1$
			}

			writer.write(new StringBuilder("#define ") //$NON-NLS-1$
					.append(CONFIG_START).append(config).append(" ") //$NON-NLS-1$
					.append(value).append("\n").toString()); //$NON-NLS-1$
		} else {
			writer.write(new StringBuilder(CONFIG_START)
					.append(config).append("=").append(value).append("\n")//$NON-NLS-1$ //$NON-NLS-2$
					.toString());
		}
	}

	private void writeConfigLineYes(Writer writer, String config,
			boolean cStyle) throws IOException {
		if (cStyle) {
			writer.write(new StringBuilder("#define ") //$NON-NLS-1$
					.append(CONFIG_START).append(config).append(" 1\n")//$NON-NLS-1$
					.toString());
		} else {
			writer.write(new StringBuilder(CONFIG_START)
					.append(config).append("=y\n").toString()); //$NON-NLS-1$
		}
	}

	/**
	 * The C form defines the name with a "_MODULE" suffix, so USB gives "#define CONFIG_USB_MODULE
	 * 1" and leaves CONFIG_USB itself undefined.
	 */
	private void writeConfigLineMod(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			writer.write(new StringBuilder("#define ") //$NON-NLS-1$
					.append(CONFIG_START).append(config).append("_MODULE 1\n") //$NON-NLS-1$
					.toString());
		} else {
			writer.write(new StringBuilder(CONFIG_START).append(config)
					.append("=m\n").toString()); //$NON-NLS-1$
		}
	}

	/**
	 * The make form writes the same "is not set" comment that loadConfig recognizes, so a saved no
	 * value loads back as no.
	 */
	private void writeConfigLineNo(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			writer.write(new StringBuilder("#undef ").append(CONFIG_START) //$NON-NLS-1$
					.append(config).append("\n").toString()); //$NON-NLS-1$
		} else {
			writer.write(new StringBuilder("# ").append(CONFIG_START) //$NON-NLS-1$
					.append(config).append(" is not set\n").toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Choice symbols and symbols whose write flag is not set write no line, but they are still
	 * recursed into and have their changed flag cleared. A symbol-less menu writes a comment only
	 * when it is visible and has a prompt.
	 */
	@Override
	protected void writeConfig(Writer writer, Menu menu, boolean cStyle)
			throws IOException {
		// Menus are items that contain a Symbol like 'config <symbol>'
		// and some sort of prompt like 'prompt <some text>'
		Iterator<Menu> nextMenu = menu.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			Symbol sym = m.getSymbol();
			if (sym == null) {
				if (menuManager.menuIsVisible(m)) {
					String prompt = m.menuGetPrompt();
					if (prompt != null) {
						writeConfigComment(writer, prompt, cStyle);
					}
				}
			} else if (!sym.symIsChoice() && sym.symIsWrite()) {
				int type = sym.getType();

				// Reset
				sym.symResetWrite();

				// A tristate outside no, mod and yes, or a type outside the five handled here,
				// writes nothing.
				switch (type) {
				case Symbol.S_BOOLEAN:
				case Symbol.S_TRISTATE: {
					switch (sym.symGetTristateValue()) {
					case Symbol.no:
						writeConfigLineNo(writer, sym.getName(), cStyle);
						break;
					case Symbol.mod:
						writeConfigLineMod(writer, sym.getName(), cStyle);
						break;
					case Symbol.yes:
						writeConfigLineYes(writer, sym.getName(), cStyle);
						break;
					default:
						break;
					}
					break;
				}
				case Symbol.S_INT: {
					String stringValue = sym.symGetStringValue();
					writeConfigLineInt(writer, sym.getName(), stringValue,
							cStyle);
					break;
				}
				case Symbol.S_HEX: {
					String stringValue = sym.symGetStringValue();
					writeConfigLineHex(writer, sym.getName(), stringValue,
							cStyle);
					break;
				}
				// The value is wrapped in double quotes as it stands; quotes or backslashes inside
				// it are not escaped.
				case Symbol.S_STRING: {
					String stringValue = sym.symGetStringValue();
					writeConfigLine(writer, sym.getName(),
							new StringBuilder("\"") //$NON-NLS-1$
									.append(stringValue).append("\"") //$NON-NLS-1$
									.toString(), cStyle);
					break;
				}
				default: {
					// Do not handle unknown symbols
					break;
				}
				}

				// We may have a choice (or multiple) associated with this item,
				// if so mark their values as resolved.
				if (sym.symIsChoiceValue()) {
					Property prop = sym.symGetChoiceProp();
					if (prop != null) {
						Symbol cs = prop.propGetSymbol();
						if (cs != null) {
							cs.symResetWrite();
						}
					}
				}
			}

			// Clears the changed flag on every symbol visited, whether or not a line was written
			// for it.
			if (sym != null) {
				sym.symResetChanged();
			}

			// Recurses only into menus that have children, so output follows the tree's
			// depth-first order.
			if (m.getMenuList().size() != 0) {
				writeConfig(writer, m, cStyle);
			}
		}
	}

	/**
	 * Takes the Makefile's VERSION, PATCHLEVEL, SUBLEVEL and EXTRAVERSION lines; a later matching
	 * line overwrites an earlier one. Values 2, 6, 32 and "-rc1" give "2.6.32-rc1". "EXTRAVERSION
	 * =" splits into one part, so that line is ignored and no suffix is added. If any of the first
	 * three values is missing, an empty string is cached and returned.
	 */
	private String getReleaseValue() {
		if (fMakefileRead) {
			return fReleaseValue;
		}

		File makefile = new File(fRootDir, "Makefile"); //$NON-NLS-1$
		// KERNELVERSION = $(VERSION)$(if $(PATCHLEVEL),.$(PATCHLEVEL)$(if
		// $(SUBLEVEL),.$(SUBLEVEL)))$(EXTRAVERSION)
		String versionString = ""; //$NON-NLS-1$
		String version = null;
		String patchLevel = null;
		String subLevel = null;
		String extraVersion = null;
		List<String> lines = load(makefile);
		Iterator<String> nextLine = lines.iterator();
		while (nextLine.hasNext()) {
			String line = nextLine.next();
			if (line.startsWith("VERSION")) { //$NON-NLS-1$
				String[] pair = line.split("="); //$NON-NLS-1$
				if (pair.length == 2) {
					version = pair[1].trim();
				}
				continue;
			}

			if (line.startsWith("PATCHLEVEL")) { //$NON-NLS-1$
				String[] pair = line.split("="); //$NON-NLS-1$
				if (pair.length == 2) {
					patchLevel = pair[1].trim();
				}
				continue;
			}

			if (line.startsWith("SUBLEVEL")) { //$NON-NLS-1$
				String[] pair = line.split("="); //$NON-NLS-1$
				if (pair.length == 2) {
					subLevel = pair[1].trim();
				}
				continue;
			}

			if (line.startsWith("EXTRAVERSION")) { //$NON-NLS-1$
				String[] pair = line.split("="); //$NON-NLS-1$
				if (pair.length == 2) {
					extraVersion = pair[1].trim();
				}
				continue;
			}
		}

		// Make the version string based on the above.
		if ((version != null && patchLevel != null && subLevel != null)) {
			versionString = new StringBuilder(version).append(".") //$NON-NLS-1$
					.append(patchLevel).append(".").append(subLevel).toString(); //$NON-NLS-1$
			if (extraVersion != null) {
				versionString = new StringBuilder(versionString).append(
						extraVersion).toString();
			}
		}
		fReleaseValue = versionString;
		fMakefileRead = true;
		return fReleaseValue;
	}

	protected void setArchValue(String fArchValue) {
		this.fArchValue = fArchValue;
	}

	protected String getArchValue() {
		return fArchValue;
	}

	@Override
	public String prependConfig() {
		return CONFIG_START;
	}

	/**
	 * Absolute path of the configuration file inside fConfigDir.
	 */
	@Override
	public String getConfigFile() {
		return new File(fConfigDir, CONFIG_FILE).getAbsolutePath();
	}

	/**
	 * Absolute path of defconfig in the directory that contains fRootKconfig.
	 */
	@Override
	public String getDefConfigFile() {
		return new File(new File(fRootKconfig).getParentFile(), DEFCONFIG_FILE)
				.getAbsolutePath();
	}

	/**
	 * Returns false and writes nothing when validateEdit refuses the context; otherwise the
	 * inherited overload is called with false and true.
	 */
	@Override
	public boolean saveConfig(Object context) throws IOException {
		// Try to validate the edit of the file prior to saving the config file
		if (!validateEdit(context)) {
			return false;
		}

		return saveConfig(context, false, true);
	}
}
