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

/***************************************************************************************
 * BUSYBOX CONFIG MANAGER The BusyBox implementation of the
 * AbstractConfigManager.
 **************************************************************************************/
public class BusyBoxConfigManager extends AbstractConfigManager {
	/*
	 * File names and the config symbol prefix.
	 */
	private static final String CONFIG_FILE = ".config";
	private static final String DEFCONFIG_FILE = "defconfig";
	private static final String CONFIG_START = "CONFIG_";

	/*
	 * Architecture and version values; the version is read from the root
	 * Makefile.
	 */
	private String fArchValue = null;
	private boolean fMakefileRead = false;
	protected String fExtraVersion = null;
	private String fReleaseValue;

	/**
	 * Linking to our manager components.
	 * 
	 * @param sym Valid SymbolManager.
	 * @param fm Valid FileManager.
	 * @param mm Valid MenuManager.
	 * @param fileValidator IFileValidator, or null for the default one.
	 */
	public BusyBoxConfigManager(SymbolManager sym, FileManager fm,
			MenuManager mm, IFileValidator fileValidator) {
		super(sym, fm, mm, fileValidator);
		// Every save of the BusyBox .config keeps the previous file as .config.old.
		this.fCreateBackup = true;
		return;
	}

	//
	// HOOKS for load and save.
	//
	/**
	 * BusyBox .config file is < name >=< value > for each item. Named as
	 * "CONFIG_" PLUS the item (without its prompt "CONFIG_xxxx")
	 * 
	 * @param fromFile the ".config" file to read
	 */
	@Override
	public boolean loadConfig(String fromFile) throws IOException {
		File file = new File(fromFile);

		if (!file.exists()) {
			return false;
		}

		BufferedReader br = new BufferedReader(new FileReader(file));
		try { // run finally block

			/*
			 * Clear all values before reading.
			 */
			clearSymbols();

			/*
			 * Separate out symbol or comment.
			 */
			String line = null;
			int lineNumber = 0;
			while ((line = br.readLine()) != null) {

				// One-based, matching the line numbers given in the syntax errors reported below.
				lineNumber++;

				/*
				 * Skip blank lines, these can be present before EOF.
				 */
				if (line.trim().length() == 0)
					continue;

				/*
				 * Only comments of the form "# CONFIG_xxx is not set" matter.
				 */
				if (line.startsWith("#")) {
					String config = null;
					int idx = line.indexOf(CONFIG_START);
					int idx1 = line.indexOf("is not set");
					if (idx != -1 && idx1 != -1) {
						// The name ends one character before "is not set", which assumes a single
						// space in between. For "# CONFIG_FOO is not set" this gives "FOO" once
						// the prefix is removed.
						config = line.substring(idx, idx1 - 1);
						config = config.substring(CONFIG_START.length());
					}
					if (config == null || config.isEmpty())
						continue;

					// find symbol in list
					Symbol s = symManager.symFind(config);
					if (s == null) {
						continue;
					}

					// get symbol values and tri-state
					int type = s.getType();
					// Only boolean and tristate symbols are affected; a "not set" comment for an
					// int, hex or string symbol changes nothing.
					switch (type) {
					case Symbol.S_BOOLEAN:
					case Symbol.S_TRISTATE:
						s.getUser().setTristate(Symbol.no);
						s.symResetNew();
						break;
					}

					continue;
					
				}

				/*
				 * Symbol lines have the form CONFIG_xxx=value.
				 */
				String config = null;
				String value = null;
				if (line.startsWith(CONFIG_START)) {

					// gets symbol and config value
					int idx = line.indexOf("=");
					if (idx == -1) {
						ErrorHandler
								.addConfigError("syntax error in file "
										+ file.getAbsolutePath(), file,
										lineNumber, ErrorHandler.ErrorEntry.ERROR);
						continue;
					}
					// The name is the text between the prefix and the first '=', and the value is
					// everything after it. For "CONFIG_A=b=c" this gives name "A" and value "b=c".
					config = line.substring(CONFIG_START.length(), idx);
					value = line.substring(idx + 1, line.length());
				}

				/*
				 * Skip lines without a symbol.
				 */
				if (config == null)
					continue;

				/*
				 * Find symbol in line, but store later after we finish
				 * extracting value
				 */
				Symbol s = symManager.symFind(config);
				if (s == null) {
					continue;
				}

				/*
				 * Process sub-types, and set tristate values, etc.
				 */
				switch (s.getType()) {
				case Symbol.S_TRISTATE:
					// Only a tristate accepts "m" (tristate 1). Any value other than y, m or n is
					// ignored silently, and the symbol stays new.
					if (value.equals("m")) {
						s.getUser().setTristate(Symbol.mod);
						s.symResetNew();
						break;
					}
					// fall thru
				case Symbol.S_BOOLEAN:
					if (value.equals("y")) { // yes
						s.getUser().setTristate(Symbol.yes);
						s.symResetNew();
					} else if (value.equals("n")) { // no
						s.getUser().setTristate(Symbol.no);
						s.symResetNew();
					}
					break;
				case Symbol.S_STRING:
					// There is no break after this case, on purpose: once unquoted, a string is
					// checked the same way as int and hex values.
					value = getStringWithoutQuotes(value);
				case Symbol.S_INT:
				case Symbol.S_HEX:
					if (symManager.symStringValid(s, value)) {
						s.getUser().setVal(value);
						s.symResetNew();
					} else {
						ErrorHandler
								.addConfigError("symbol value " + value
										+ " invalid for " + s.getName(), file,
										lineNumber, ErrorHandler.ErrorEntry.ERROR);
					}
					break;
				}

				// if symbol is in a choice, update choice
				if (s.symIsChoiceValue() && (s.getUser() != null)) {
					Property prop = s.symGetChoiceProp();
					Symbol cs = null;
					if (prop != null) {
						cs = prop.propGetSymbol();
					}
					if (cs != null && cs.getUser() != null) {
						switch (s.getUser().getTristate()) {
						case Symbol.yes:
							cs.getUser().setVal(s);
							break;
						}
						cs.getUser().setTristate(
								symManager.E_OR(cs.getUser().getTristate(),
										s.getUser().getTristate()));
						cs.symResetNew();
					}
				}

			}

			// Recalculation happens once, after all lines, so dependencies see the full set of
			// loaded values; the change flags are then cleared.
			calcSymbolValues();

			return true;
		} finally {
			br.close();
		}
	}

	// BusyBox does not create this additional header file.
	public String getHeaderFile() {
		// The null header name makes the base class skip both header validation and the header
		// write.
		return null;
	}

	/**
	 * Write a config file "header" at the beginning of the file.
	 */
	@Override
	public void writeConfigHeader(Writer writer, boolean useTimestamp,
			boolean cStyle) throws IOException {
		/*
		 * Pull version from the Makefile.
		 */
		getEnvVariables();

		/*
		 * Write the header comment.
		 */
		if (cStyle) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			writer.write("/*\n");
			writer.write(" * Automatically generated C config: don't edit\n");
			writer.write(" * Busybox version: " + this.fReleaseValue + "\n");
			writer.write(" */\n");
			if (useTimestamp) {
				writer.write("#define AUTOCONF_TIMESTAMP \""
						+ df.format(new Date()) + "\"\n");
			}
			writer.write("\n");
		} else {
			DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
			writer.write("#\n# Automatically generated make config: don't edit\n");
			writer.write("# Busybox version: " + this.fReleaseValue + "\n");
			writer.write("# " + df.format(new Date()) + "\n");
			writer.write("#\n");
		}

		return;
	}

	/**
	 * Write a comment, for C style or otherwise.
	 * @param writer
	 * @param comment the comment text itself
	 * @param cStyle
	 * @throws java.io.IOException
	 */
	private void writeConfigComment(Writer writer, String comment,
			boolean cStyle) throws IOException {
		if (cStyle) {
			writer.write("\n/*\n * " + comment + "\n */\n");
		} else {
			writer.write("\n#\n# " + comment + "\n#\n");
		}
		return;
	}

	/**
	 * Write a general config line.
	 * @param writer
	 * @param config the config name
	 * @param value the config value
	 * @param cStyle
	 * @throws java.io.IOException
	 */
	private void writeConfigLine(Writer writer, String config, String value,
			boolean cStyle) throws IOException {
		if (cStyle) {
			writer.write("#define " + CONFIG_START + config + " " + value
					+ "\n");
		} else {
			writer.write(CONFIG_START + config + "=" + value + "\n");
		}
		return;
	}

	/**
	 * Write an Int type line.
	 * @param writer
	 * @param config name
	 * @param value
	 * @param cStyle
	 * @throws IOException
	 */
	@Override
	public void writeConfigLineInt(Writer writer, String config, String value,
			boolean cStyle) throws IOException {
		String writeValue = value;
		// A missing or empty value is written as 0 so the line keeps valid syntax.
		if (value == null || value.length() == 0) {
			writeValue = "0";
		}
		if (cStyle) {
			writer.write("#define " + CONFIG_START + config + " "
					+ writeValue + "\n");
		} else {
			writer.write(CONFIG_START + config + "=" + writeValue
					+ "\n");
		}
	}

	public void writeConfigLineHex(Writer writer, String config, String value,
			boolean cStyle) throws IOException {
		String writeValue = value;
		if (value == null || value.length() == 0) {
			writeValue = "0";
		}
		if (cStyle) {
			// Only the C header gets a 0x prefix; the config file keeps the value as stored, so an
			// empty value appears there as 0.
			if (!(writeValue.startsWith("0x") || writeValue.startsWith("0X"))) {
				writeValue = "0x" + writeValue;
			}
			writer.write("#define " + CONFIG_START + config + " "
					+ writeValue + "\n");
		} else {
			writer.write(CONFIG_START + config + "=" + writeValue
					+ "\n");
		}
		return;
	}

	/**
	 * Write "yes" to file.
	 * @param writer
	 * @param config
	 * @param cStyle
	 * @throws IOException
	 */
	private void writeConfigLineYes(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			writer.write("#define " + CONFIG_START + config + " 1\n");
		} else {
			writer.write(CONFIG_START + config + "=y\n");
		}
		return;
	}

	/**
	 * Write "no" to file.
	 * @param writer
	 * @param config
	 * @param cStyle
	 * @throws IOException
	 */
	private void writeConfigLineNo(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			// In C a disabled option is #undef. In the config it is the "is not set" comment that
			// loadConfig reads back as n.
			writer.write("#undef " + CONFIG_START + config + "\n");
		} else {
			writer.write("# " + CONFIG_START + config + " is not set\n");
		}
		return;
	}

	/**
	 * Write "mod" to file.
	 * @param writer
	 * @param config
	 * @param cStyle
	 * @throws IOException
	 */
	private void writeConfigLineMod(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			// In C a module is defined under the name with _MODULE appended, and the plain name
			// stays undefined.
			writer.write("#define " + CONFIG_START + config + "_MODULE 1"
					+ "\n");
		} else {
			writer.write(CONFIG_START + config + "=m\n");
		}
		return;
	}

	@Override
	protected void writeConfig(Writer writer, Menu menu, boolean cStyle)
			throws IOException {
		// write tree of symbols config settings
		// symbol types that aren't Booleans, Tristates, HEX, INT,
		// or String types are not included

		// for each menu in list
		//
		Iterator<Menu> nextMenu = menu.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			// if symbol, get symbol value as config single line
			// then process child menus
			Symbol sym = m.getSymbol();
			if (sym == null) {
				// This is a menu with a prompt; we output the prompt.
				if (menuManager.menuIsVisible(m)) {
					String prompt = m.menuGetPrompt();
					if (prompt != null)
						writeConfigComment(writer, prompt, cStyle);
				}
			} else if (!sym.symIsChoice()) {
				int type = sym.getType();
				sym.symResetWrite();
				switch (type) {
					case Symbol.S_BOOLEAN :
					case Symbol.S_TRISTATE :
						switch (sym.symGetTristateValue()) {
							case Symbol.no :
								writeConfigLineNo(writer, sym.getName(), cStyle);
								break;
							case Symbol.mod :
								writeConfigLineMod(writer, sym.getName(),
										cStyle);
								break;
							case Symbol.yes :
								writeConfigLineYes(writer, sym.getName(),
										cStyle);
								break;
						}
						break;
					case Symbol.S_STRING :
						String stringValue = sym.symGetStringValue();
						writeConfigLine(writer, sym.getName(), "\""
								+ stringValue + "\"", cStyle);
						break;
					case Symbol.S_INT :
						stringValue = sym.symGetStringValue();
						writeConfigLineInt(writer, sym.getName(), stringValue,
								cStyle);
						break;
					case Symbol.S_HEX :
						stringValue = sym.symGetStringValue();
						writeConfigLineHex(writer, sym.getName(), stringValue,
								cStyle);
						break;
				}
				if (sym.symIsChoiceValue()) {
					Property prop = sym.symGetChoiceProp();
					if (prop != null) {
						Symbol cs = prop.propGetSymbol();
						if (cs != null)
							cs.symResetWrite();
					}
				}
			}
			// Changed flags are cleared for every symbol that gets visited, choice symbols
			// included, so a save leaves the tree looking unchanged.
			if (sym != null)
				sym.symResetChanged();
			if (m.getMenuList().size() != 0) {
				// Recurses depth-first, so each child's lines follow its parent's prompt comment.
				writeConfig(writer, m, cStyle);
			}
		}
	}

	//
	// BUSYBOX SPECIFIC INTERFACE
	//
	protected void setArchValue(String fArchValue) {
		this.fArchValue = fArchValue;
	}

	protected String getArchValue() {
		return fArchValue;
	}

	// Reads the version fields from the root Makefile, once.
	private void getEnvVariables() {
		if (fMakefileRead) {
			return;
		}
		
		File makefile = new File(fRootDir, "Makefile");
		String versionString = "";
		String version = null;
		String patchLevel = null;
		String subLevel = null;
		List<String> lines = load(makefile);
		Iterator<String> nextLine = lines.iterator();
		while (nextLine.hasNext()) {
			String line = nextLine.next();
			if (line.startsWith("VERSION")) {
				// Only simple "NAME = value" lines are used; a line with no '=' or with more than
				// one is skipped. The prefix test also matches longer names that begin the same
				// way.
				String pair[] = line.split("=");
				if (pair != null && pair.length == 2)
					version = pair[1].trim();
			}
			else if (line.startsWith("PATCHLEVEL")) {
				String pair[] = line.split("=");
				if (pair != null && pair.length == 2)
					patchLevel = pair[1].trim();
			}
			else if (line.startsWith("SUBLEVEL")) {
				String pair[] = line.split("=");
				if (pair != null && pair.length == 2)
					subLevel = pair[1].trim();
			}
			else if (line.startsWith("EXTRAVERSION")) {
				String pair[] = line.split("=");
				if (pair != null && pair.length == 2)
					fExtraVersion = pair[1].trim();
			}
		}
		// The version is written only when all three parts are found, for example 1, 2 and 3 with
		// EXTRAVERSION "-rc1" give "1.2.3-rc1". Otherwise it is an empty string.
		if (version != null && patchLevel != null && subLevel != null) {
			versionString = version + "." + patchLevel + "." + subLevel;
			if (fExtraVersion != null)
				versionString += fExtraVersion;
		}

		this.fMakefileRead = true;

		this.fReleaseValue = versionString;
		return;
	}

	@Override
	public String getConfigFile() {
		return new File(fConfigDir, CONFIG_FILE).getAbsolutePath();
	}

	@Override
	public String getDefConfigFile() {
		// The defconfig is looked for beside the root Kconfig file, not in the config directory.
		return new File(new File(this.fRootKconfig).getParentFile(), DEFCONFIG_FILE).getAbsolutePath();
	}
	
	@Override
	public boolean saveConfig(java.lang.Object context) throws IOException {
		if (!validateEdit(context)) {
			return false;
		}

		// BusyBox saves pass false for the header, so only .config is written, with backup and
		// timestamp tracking.
		return saveConfig(context, false, true);
	}
	
	public String prependConfig() {
		return CONFIG_START;
	}
}
